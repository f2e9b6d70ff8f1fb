/*
 * Parses one user entry from a JSON object into public fields, and every key is optional. Values
 * are read in field order inside one try block. A key that is present but unreadable as its type,
 * or a null json, ends parsing there, and that field and all later ones stay 0 or null.
 */
package com.jalvilin.kissone.dataModels;

import org.json.JSONObject;

public class NiurenInfo {
    public long userId;
    public String userName;
    public String headUrl;
    public int isOnline;
    public int openGameScore;
    public int openModel;
    public int reportCount;
    public int score;
    public String tag;

    public NiurenInfo() {

    }

    /**
     * For example, if score holds non-numeric text, score stays 0 and tag stays null, while userId
     * through reportCount keep their parsed values.
     */
    public NiurenInfo(JSONObject json) {
        try {
            if (json.has("userId")) {
                userId = json.getLong("userId");
            }
            if (json.has("userName")) {
                userName = json.getString("userName");
            }
            if (json.has("headUrl")) {
                headUrl = json.getString("headUrl");
            }
            if (json.has("isOnline")) {
                isOnline = json.getInt("isOnline");
            }
            if (json.has("openGameScore")) {
                openGameScore = json.getInt("openGameScore");
            }
            if (json.has("openModel")) {
                openModel = json.getInt("openModel");
            }
            if (json.has("reportCount")) {
                reportCount = json.getInt("reportCount");
            }
            if (json.has("score")) {
                score = json.getInt("score");
            }
            if (json.has("tag")) {
                tag = json.getString("tag");
            }
        } catch (Exception ex) {

        }
    }
}
