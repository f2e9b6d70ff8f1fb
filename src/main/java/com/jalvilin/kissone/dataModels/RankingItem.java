/*
 * Parses one ranking row from JSON. Only headUrl is optional, and the other keys are required and
 * read in order.
 */
package com.jalvilin.kissone.dataModels;

import org.json.JSONObject;

public class RankingItem {
    public String headUrl;
    public int indexNo;
    public int isOnline;
    public int score;
    public long userId;
    public String userName;

    public RankingItem() {

    }

    /**
     * A missing indexNo throws before anything else is set, so indexNo through userName stay 0 or
     * null while headUrl keeps any parsed value.
     */
    public RankingItem(JSONObject json) {
        try {
            if (json.has("headUrl")) {
                headUrl = json.getString("headUrl");
            }
            indexNo = json.getInt("indexNo");
            isOnline = json.getInt("isOnline");
            score = json.getInt("score");
            userId = json.getLong("userId");
            userName = json.getString("userName");
        } catch (Exception ex) {

        }
    }
}
