/*
 * One question for a picker screen, built from JSON. picker_type chooses the kind of answer: 0 is
 * a date preset by defaultBirthDate, 2 is a time preset by defaultTimeDate, and 1 is a list of
 * strings with a preselected index.
 */
package com.jalvilin.kissone.dataModels;

import com.jalvilin.kissone.tools.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeglQuestionInfo {

    public String title;
    public int picker_type;
    /**
     * Defaults to empty so the unit comparisons below do not fail when the key is missing.
     */
    public String unit = "";

    public Date selectedDate;
    public int selectedIndex;
    public List<String> items;

    public KeglQuestionInfo( JSONObject jsonObject ){
        try{
            if( jsonObject.has("title") ) title = jsonObject.getString("title");
            if( jsonObject.has("picker_type") ) picker_type = jsonObject.getInt("picker_type");
            if( jsonObject.has("unit") ) unit = jsonObject.getString("unit");
            // A missing picker_type stays 0 and so gets the birth-date picker.
            if( picker_type == 0 ) selectedDate = defaultBirthDate();
            else if( picker_type == 2 ) selectedDate = defaultTimeDate();
            else if( picker_type == 1 ) {
                // cm gives 150 values, "50" to "199", with index 110 (160) preselected. kg gives
                // 180 values, "20" to "199", with index 30 (50) preselected. Other units read the
                // items array and keep index 0.
                if( unit.equals("cm") ) {
                    List<String> mitems = new ArrayList<>();
                    for(int i = 0; i < 150; ++i ){
                        int val = 50 + i;
                        mitems.add(""+val);
                        if( val == 160 ) selectedIndex = i;
                    }
                    items = mitems;
                }else if( unit.equals("kg") ){
                    List<String> mitems = new ArrayList<>();
                    for(int i = 0; i < 180; ++i ){
                        int val = 20 + i;
                        mitems.add(""+val);
                        if( val == 50 ) selectedIndex = i;
                    }
                    items = mitems;
                }else {
                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                    List<String> mitems = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        mitems.add(jsonArray.getString(i));
                    }
                    items = mitems;
                }
            }
        }catch (Exception e){}
    }

    /**
     * Parsed from a fixed string with the matching pattern.
     */
    public Date defaultBirthDate(){
        String s = "1990-01-01 00:00:00";
        return DateHelper.stringToDate(s, "yyyy-MM-dd HH:mm:ss");
    }

    public Date defaultTimeDate(){
        String s = "2022-12-01 22:00:00";
        return DateHelper.stringToDate(s, "yyyy-MM-dd HH:mm:ss");
    }
}
