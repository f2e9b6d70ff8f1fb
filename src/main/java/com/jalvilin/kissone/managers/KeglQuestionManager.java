/*
 * A lazily created singleton whose getItems reads the asset line by line, joins the lines and
 * parses the items array. It wraps each element in a KeglQuestionInfo. Nothing is cached between
 * calls. On a read or parse error the stack trace is printed and the list built so far is
 * returned, possibly empty.
 */
package com.jalvilin.kissone.managers;

import android.content.Context;

import com.jalvilin.kissone.dataModels.KeglQuestionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Kegel plan questionnaire, from assets/kegl_question.json ({"items":[...]}). Each call
 * parses the file again, so every questionnaire starts with fresh answers.
 */
public class KeglQuestionManager {
    /**
     * volatile so that the double-checked creation in getInstance never hands out a half-built
     * instance.
     */
    private static volatile KeglQuestionManager singleton;

    public static KeglQuestionManager getInstance() {
        if (singleton == null) {
            synchronized (KeglQuestionManager.class) {
                if (singleton == null) {
                    singleton = new KeglQuestionManager();
                }
            }
        }
        return singleton;
    }

    public List<KeglQuestionInfo> getItems(Context context) {
        List<KeglQuestionInfo> items = new ArrayList<>();
        try {
            InputStream stream = context.getAssets().open("kegl_question.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops the line breaks, which JSON's grammar allows between tokens.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();

            JSONArray itemArray = new JSONObject(result.toString()).getJSONArray("items");
            for (int i = 0; i < itemArray.length(); i++) {
                items.add(new KeglQuestionInfo(itemArray.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return items;
    }
}
