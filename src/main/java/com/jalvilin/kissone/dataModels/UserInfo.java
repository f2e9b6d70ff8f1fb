/*
 * Parses a signed-in user's details from a JSON object, and every key is optional. Keys are read
 * in a fixed order inside one try block: token, userName, userId, phone, headUrl, then the int
 * flags, then the yunxin pair and registerType.
 */
package com.jalvilin.kissone.dataModels;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 用户信息实体类
 */
public class UserInfo implements Serializable {
    public long userId;
    public String token;
    public String yunxinToken;
    public String yunxinUserId;
    public int openModel;
    public int openGameScore;
    public String headUrl;
    public String userName;
    /**
     * Stays 0 when the JSON has no registerType key or parsing stops before it.
     */
    public int registerType = 0;
    public String phone;//用户手机号
    public int sexyType;
    public int isOnline;//是否上线

    public UserInfo() {

    }

    /**
     * A present key whose value cannot be read as its type ends parsing there. For example, a
     * non-numeric userId leaves userId 0 and every later field, phone through registerType, at its
     * default, while token and userName keep their values. A null json leaves the whole object at
     * defaults.
     */
    public UserInfo(JSONObject json) {
        try {
            if (json.has("token")) {
                token = json.getString("token");
            }
            if (json.has("userName")) {
                userName = json.getString("userName");
            }
            if (json.has("userId")) {
                userId = json.getLong("userId");
            }
            if (json.has("phone")) {
                phone = json.getString("phone");
            }
            if (json.has("headUrl")) {
                headUrl = json.getString("headUrl");
            }
            if (json.has("openGameScore")) {
                openGameScore = json.getInt("openGameScore");
            }
            if (json.has("openModel")) {
                openModel = json.getInt("openModel");
            }
            if (json.has("isOnline")) {
                isOnline = json.getInt("isOnline");
            }
            if (json.has("sexyType")) {
                sexyType = json.getInt("sexyType");
            }
            if (json.has("yunxinToken")) {
                yunxinToken = json.getString("yunxinToken");
            }
            if (json.has("yunxinUserId")) {
                yunxinUserId = json.getString("yunxinUserId");
            }
            if (json.has("registerType")) {
                registerType = json.getInt("registerType");
            }
        } catch (Exception ex) {

        }
    }
}
