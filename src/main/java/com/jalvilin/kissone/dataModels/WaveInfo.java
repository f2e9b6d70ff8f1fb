/*
 * Describes one wave pattern parsed from JSON, plus the names of its two local database files,
 * which are built from waveId. Each JSON key is optional and is read only when hasValidObject
 * finds it present and not JSON null.
 */
package com.jalvilin.kissone.dataModels;

import java.io.Serializable;

import org.json.JSONObject;

public class WaveInfo implements Serializable {
    public String name;
    public String waveId;
    public int lineCount;
    public int useCount;
    public int umid;
    public int status;
    /**
     * Both start as empty strings and stay so when the key is absent or null, so readers get a
     * non-null value in those cases.
     */
    public String dbFileUrl1 = "";
    public String dbFileUrl2 = "";
    public String headUrl;
    public String userName;
    public long userId;
    public int bkResId;
    public int moreResId;
    public int madaType;
    public long createdTime;

    public WaveInfo() {

    }

    /**
     * bkResId, moreResId and createdTime are not read from JSON here and keep their defaults. A
     * present but mistyped value still throws, and every later key is then left unread.
     */
    public WaveInfo(JSONObject json) {
        try {
            if (hasValidObject(json, "umid")) {
                umid = json.getInt("umid");
            }
            if (hasValidObject(json, "userId")) {
                userId = json.getLong("userId");
            }
            // The JSON key modelName fills the name field.
            if (hasValidObject(json, "modelName")) {
                name = json.getString("modelName");
            }
            if (hasValidObject(json, "headUrl")) {
                headUrl = json.getString("headUrl");
            }
            if (hasValidObject(json, "userName")) {
                userName = json.getString("userName");
            }
            if (hasValidObject(json, "dbFileUrl1")) {
                dbFileUrl1 = json.getString("dbFileUrl1");
            }
            if (hasValidObject(json, "dbFileUrl2")) {
                dbFileUrl2 = json.getString("dbFileUrl2");
            }
            if (hasValidObject(json, "status")) {
                status = json.getInt("status");
            }
            if (hasValidObject(json, "useCount")) {
                useCount = json.getInt("useCount");
            }
            if (hasValidObject(json, "lineCount")) {
                lineCount = json.getInt("lineCount");
            }
            if (hasValidObject(json, "waveId")) {
                waveId = json.getString("waveId");
            }
            if (hasValidObject(json, "madaType")) {
                madaType = json.getInt("madaType");
            }
        } catch (Exception ex) {

        }
    }

    /**
     * For waveId abc this yields abc_wave1.db, and a null waveId formats as null_wave1.db.
     * getDBName2 follows the same pattern with wave2.
     */
    public String getDBName1() {
        return String.format("%s_wave1.db", waveId);
    }

    public String getDBName2() {
        return String.format("%s_wave2.db", waveId);
    }

    /**
     * has alone is true for a key mapped to JSON null. The isNull check makes such keys count as
     * missing, so no getter is called on a null value.
     */
    private boolean hasValidObject(JSONObject json, String key) {
        if (json.has(key)) {
            return !json.isNull(key);
        }

        return false;
    }
}
