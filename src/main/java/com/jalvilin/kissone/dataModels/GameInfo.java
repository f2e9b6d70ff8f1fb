/*
 * Describes one game for display. The constructor reads id, name and play count from JSON, then
 * maps the id to local background and logo images (with separate disabled variants), a URL and an
 * orientation. getGameIsEnable decides whether the game can be used by checking the current
 * Bluetooth connection and, through getGameDeviceInfo, the per-device settings stored under the
 * device's local name and this game id.
 */
package com.jalvilin.kissone.dataModels;

import android.content.Context;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.managers.GameDeviceManager;
import com.jalvilin.kissone.managers.SettingManager;
import com.jalvilin.kissone.tools.ContextVal;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Serializable, so instances can be passed in Intent extras or bundles.
 */
public class GameInfo implements Serializable {
    public int gameId;
    public String name;
    public String title;
    public int onlineCount;
    public String gameUrl;
    public boolean isLandscape;
    public int bkNameId;
    public int logoNameId;
    public int bkNameIdDisable;
    public int logoNameIdDisable;

    /**
     * gameId, gameName and playCount are required: if any is missing, the exception is swallowed
     * and every later field keeps its default. Ids 1 to 6 take gameUrl from the JSON, while 7 and
     * 100 use a fixed URL and also overwrite name and set title with fixed text. From 5 on, the
     * image sets do not follow the id: 5 uses game6, 6 uses game7, and 7 and 100 share the game5
     * backgrounds with the grid icon. Only ids 1 and 5 are landscape, and any other id gets no
     * images or URL.
     */
    public GameInfo(JSONObject jsonObject) {
        try {
            gameId = jsonObject.getInt("gameId");
            name = jsonObject.getString("gameName");
            onlineCount = jsonObject.getInt("playCount");

            if( gameId == 1 ){
                bkNameId = R.mipmap.game1_bk;
                logoNameId = R.mipmap.game_icon1;
                bkNameIdDisable = R.mipmap.game1_bk_disable;
                logoNameIdDisable = R.mipmap.game_icon1_disable;
                gameUrl = jsonObject.getString("gameUrl");
                isLandscape = true;
            }else if( gameId == 2 ){
                bkNameId = R.mipmap.game2_bk;
                logoNameId = R.mipmap.game_icon2;
                bkNameIdDisable = R.mipmap.game2_bk_disable;
                logoNameIdDisable = R.mipmap.game_icon2_disable;
                gameUrl = jsonObject.getString("gameUrl");
                isLandscape = false;
            }else if( gameId == 3 ){
                bkNameId = R.mipmap.game3_bk;
                logoNameId = R.mipmap.game_icon3;
                bkNameIdDisable = R.mipmap.game3_bk_disable;
                logoNameIdDisable = R.mipmap.game_icon3_disable;
                gameUrl = jsonObject.getString("gameUrl");
                isLandscape = false;
            }else if( gameId == 4 ){
                bkNameId = R.mipmap.game4_bk;
                logoNameId = R.mipmap.game_icon4;
                bkNameIdDisable = R.mipmap.game4_bk_disable;
                logoNameIdDisable = R.mipmap.game_icon4_disable;
                gameUrl = jsonObject.getString("gameUrl");
                isLandscape = false;
            }else if( gameId == 5 ){
                bkNameId = R.mipmap.game6_bk;
                logoNameId = R.mipmap.game_icon6;
                bkNameIdDisable = R.mipmap.game6_bk_disable;
                logoNameIdDisable = R.mipmap.game_icon6_disable;
                gameUrl = jsonObject.getString("gameUrl");
                isLandscape = true;
            }else if( gameId == 6 ){
                bkNameId = R.mipmap.game7_bk;
                logoNameId = R.mipmap.game_icon7;
                bkNameIdDisable = R.mipmap.game7_bk_disable;
                logoNameIdDisable = R.mipmap.game_icon7_disable;
                gameUrl = jsonObject.getString("gameUrl");
                isLandscape = false;
            }else if( gameId == 7 ){
                bkNameId = R.mipmap.game5_bk;
                logoNameId = R.mipmap.game_grid_icon;
                bkNameIdDisable = R.mipmap.game5_bk_disable;
                logoNameIdDisable = R.mipmap.game_icon5_disable;
                gameUrl = "http://203.0.113.18:9191/kistoy/grid_game4/";
                isLandscape = false;
                name = "梦游格子";
                title = "自由控制，炫酷体验";
            }else if( gameId == 100 ){
                bkNameId = R.mipmap.game5_bk;
                logoNameId = R.mipmap.game_grid_icon;
                bkNameIdDisable = R.mipmap.game5_bk_disable;
                logoNameIdDisable = R.mipmap.game_icon5_disable;
                gameUrl = "http://203.0.113.18:9191/kistoy/grid_game4/";
                isLandscape = false;
                name = "音乐模式";
                title = "智能声控 动感随音";
            }
        } catch (Exception e) {
        }
    }

    public GameInfo() {
    }

    /**
     * Returns null when no local name is stored.
     */
    public GameDeviceInfo getGameDeviceInfo(){
        Context ctx = ContextVal.getAppContext();
        String localName = SettingManager.getInstance().getLocalName(ctx);
        if( localName == null ) return null;
        return GameDeviceManager.getInstance().getGameDeviceInfo(localName, gameId);
    }

    /**
     * A game counts as enabled whenever no device is connected or the connected device has no
     * entry for it; only a stored entry can disable it.
     */
    public boolean getGameIsEnable(){
        BluetoothControl bluetoothControl = BluetoothControl.getInstance();
        boolean bConnected = bluetoothControl.isDeviceConnected();
        if( !bConnected ) {
            return true;
        }else{
            GameDeviceInfo gameDeviceInfo = getGameDeviceInfo();
            if( gameDeviceInfo == null ) return true;
            return gameDeviceInfo.gameEnable;
        }
    }

    public boolean getIsShowInfo(){
        return true;
    }
}
