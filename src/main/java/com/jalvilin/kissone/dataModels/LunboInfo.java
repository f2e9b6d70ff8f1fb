/*
 * Holds one image entry parsed from JSON. All three keys are required and are read in order, so
 * the first missing key ends parsing and leaves that field and the later ones null.
 */
package com.jalvilin.kissone.dataModels;

import org.json.JSONObject;

public class LunboInfo {
    public String imgGoto;
    public String imgId;
    public String imgUrl;

    public LunboInfo() {

    }

    public LunboInfo(JSONObject json) {
        try {
            imgGoto = json.getString("imgGoto");
            imgId = json.getString("imgId");
            imgUrl = json.getString("imgUrl");
        } catch (Exception ex) {

        }
    }
}
