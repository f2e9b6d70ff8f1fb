/*
 * Parses a ranking user from JSON, and every key is optional and read only when present.
 */
package com.jalvilin.kissone.dataModels;

import org.json.JSONObject;

public class RankingUserInfo {
    public String userName;
    public String headUrl;
    public long userId;
    public int indexNo;
    public int score;
    public int isOnline;

    public RankingUserInfo() {

    }

    /**
     * Keys are read in field order inside one try block, so a present but mistyped value, such as
     * text in userId, leaves that field and every later one, indexNo through isOnline, at 0. A
     * null json leaves the whole object at its defaults.
     */
    public RankingUserInfo(JSONObject json) {
        try {
            if (json.has("userName")) {
                userName = json.getString("userName");
            }
            if (json.has("headUrl")) {
                headUrl = json.getString("headUrl");
            }
            if (json.has("userId")) {
                userId = json.getLong("userId");
            }
            if (json.has("indexNo")) {
                indexNo = json.getInt("indexNo");
            }
            if (json.has("score")) {
                score = json.getInt("score");
            }
            if (json.has("isOnline")) {
                isOnline = json.getInt("isOnline");
            }
        } catch (Exception ex) {

        }
    }
}
