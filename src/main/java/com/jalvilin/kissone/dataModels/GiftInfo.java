/*
 * Gift id, image and name, either set by hand or read from JSON. Each key is optional, and parsing
 * stops silently at the first bad value.
 */
package com.jalvilin.kissone.dataModels;

import org.json.JSONObject;

public class GiftInfo {
    public int giftId;
    public String giftImg;
    public String giftName;

    public GiftInfo(){

    }

    public GiftInfo( JSONObject jsonObject ){
        try{
            if( jsonObject.has("giftId") ) giftId = jsonObject.getInt("giftId");
            if( jsonObject.has("giftImg") ) giftImg = jsonObject.getString("giftImg");
            if( jsonObject.has("giftName") ) giftName = jsonObject.getString("giftName");
        }catch (Exception e){}
    }
}
