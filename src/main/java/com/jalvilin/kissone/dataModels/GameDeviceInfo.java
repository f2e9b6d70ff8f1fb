/*
 * Per-game settings for a device, read from JSON. Missing keys keep their defaults of 0 or false,
 * and a wrongly typed value stops parsing there, leaving the later fields at their defaults.
 */
package com.jalvilin.kissone.dataModels;

import org.json.JSONObject;

public class GameDeviceInfo {

    public int gameControlType;
    public int gameId;
    public boolean gameEnable;

    public GameDeviceInfo( JSONObject jsonObject ){
        try{
            if( jsonObject.has("gameControlType") ) gameControlType = jsonObject.getInt("gameControlType");
            if( jsonObject.has("gameId") ) gameId = jsonObject.getInt("gameId");
            if( jsonObject.has("gameEnable") ) gameEnable = jsonObject.getBoolean("gameEnable");
        }catch (Exception e){

        }
    }
}
