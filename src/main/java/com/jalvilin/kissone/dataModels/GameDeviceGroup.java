/*
 * Parses one config entry into a local name and one GameDeviceInfo per game_devices element, in
 * array order.
 */
package com.jalvilin.kissone.dataModels;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One toy of assets/game_device_config.json: its local name and how it plays each game.
 */
public class GameDeviceGroup {

    public String localName = "";
    public List<GameDeviceInfo> game_devices = new ArrayList<>();

    public GameDeviceGroup( JSONObject jsonObject ){
        // A game_devices element that is not an object stops the loop silently, keeping the fields
        // and elements read before it.
        try{
            if( jsonObject.has("localName") ) localName = jsonObject.getString("localName");
            if( jsonObject.has("game_devices") ) {
                JSONArray jsonArray = jsonObject.getJSONArray("game_devices");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    game_devices.add(new GameDeviceInfo(jsonArray.getJSONObject(i)));
                }
            }
        }catch (Exception e){

        }
    }
}
