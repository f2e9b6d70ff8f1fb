/*
 * Loads a list of star-sign entries from a bundled JSON asset once and looks names up in it.
 * getStarItems caches the "items" array from assets/xingzuo.json in jsonArrays on first use.
 * getStarNameByName walks that array and, for each entry where isContainStarName finds a match,
 * replaces the name with a value read from the entry. The cache stays null if loading fails, so
 * the next lookup tries the file again.
 */
package com.jalvilin.kissone.managers;

import android.content.Context;

import com.jalvilin.kissone.tools.ContextVal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarSignManager {

    private static volatile StarSignManager singleton;
    public JSONArray jsonArrays;

    public static StarSignManager getInstance() {
        if (singleton == null) {
            synchronized (StarSignManager.class) {
                if (singleton == null) {
                    singleton = new StarSignManager();
                }
            }
        }
        return singleton;
    }

    private JSONArray getItems(Context context){
        JSONArray itemArray = null;

        try {
            ClassLoader classloader = context.getClassLoader();
            // Loaded through the class loader as a classpath resource.
            InputStream stream = classloader.getResourceAsStream("assets/xingzuo.json");
            //创建一个Reader
            BufferedReader reader=new BufferedReader(new InputStreamReader(stream));
            String line="";
            //创建一个StringBuilder
            StringBuilder result=new StringBuilder();
            //循环遍历每一行
            while((line=reader.readLine())!=null){
                //append到StringBuilder中
                result.append(line);
            }

            stream.close();
            reader.close();

            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(result.toString());
                itemArray=jsonObject.getJSONArray("items");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }catch(UnsupportedEncodingException ue){
            ue.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        // Returns null when reading or parsing fails.
        return itemArray;
    }

    /**
     * 获取星座名字
     */
    private JSONArray getStarItems(){
        if (jsonArrays == null){
            jsonArrays = getItems(ContextVal.getAppContext());
        }
        return jsonArrays;
    }

    /**
     *
     * @param name：星座名字
       */
    public String getStarNameByName(String name){
        String str = "";
        JSONObject item = null;
        jsonArrays = getStarItems();
        Context context = ContextVal.getAppContext();

        // Entries are checked in order, and name is overwritten on each match. Later entries are
        // therefore compared against the replaced name, and the last match decides the result; an
        // error on one entry skips it.
        for (int j = 0; j < jsonArrays.length(); j++) {
            try {
                item = jsonArrays.getJSONObject(j);      // 遍历 jsonArray 数组，把每一个对象转成 json 对象

                boolean isContain = isContainStarName(name, item);
                if (isContain){
                    String key = "name_" + str;
                    String value = item.getString(key);
                    name = value;
                }
            } catch (Exception e) {
            }
        }
        return name;
    }

    /**
     * 中英文是否包含该字符串
       */
    private boolean isContainStarName(String name, JSONObject json){
        // True when any value of any key contains name or is contained in it: with the value
        // "abc", both "ab" and "abcd" match.
        Iterator<String> it = json.keys();
        while (it.hasNext()) {//遍历JSONObject
            String key = it.next();
            try {
                String value = json.getString(key);
                if (value.indexOf(name) != -1){
                    return true;
                }else {
                    if (name.indexOf(value) != -1){
                        return true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
