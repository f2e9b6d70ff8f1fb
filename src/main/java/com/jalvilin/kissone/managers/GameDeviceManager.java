/*
 * Finds a game device's settings by device group name and game id. On the first lookup, the data
 * is read from a JSON file bundled under assets. The parsed groups are cached in this singleton
 * for later calls.
 */
package com.jalvilin.kissone.managers;

import android.content.Context;

import com.jalvilin.kissone.dataModels.GameDeviceGroup;
import com.jalvilin.kissone.dataModels.GameDeviceInfo;
import com.jalvilin.kissone.tools.ContextVal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDeviceManager {
    /**
     * Null until the first getGameDeviceInfo call loads it from the bundled JSON.
     */
    private List<GameDeviceGroup> groupList;
    private static volatile GameDeviceManager singleton;
    public static GameDeviceManager getInstance() {
        if (singleton == null) {
            synchronized (GameDeviceManager.class) {
                if (singleton == null) {
                    singleton = new GameDeviceManager();
                }
            }
        }
        return singleton;
    }

    public GameDeviceInfo getGameDeviceInfo(String gameDeviceCode, int gameId) {
        if (groupList == null) {
            // Lazy load through the application context, so the file is parsed only on first use
            // while the result is non-null.
            groupList = getItemsFromResource(ContextVal.getAppContext());
        }

        GameDeviceGroup group = null;
        for (int i = 0; i < groupList.size(); i++) {
            GameDeviceGroup obj = groupList.get(i);
            // The first group whose localName equals the code wins; a null code never matches and
            // leads to a null result.
            if (obj.localName.equals(gameDeviceCode)) {
                group = obj;
                break;
            }
        }

        if (group != null) {
            List<GameDeviceInfo> deviceList = group.game_devices;
            for (int i = 0; i < deviceList.size(); i++) {
                GameDeviceInfo obj = deviceList.get(i);
                // Returns the first device in the group with this game id; later duplicates are
                // never reached.
                if (obj.gameId == gameId) {
                    return obj;
                }
            }
        }

        // Null when no group has the code or the group has no device for the game id.
        return null;
    }

    private List<GameDeviceGroup> getItemsFromResource(Context context) {
        try {
            StringBuilder builder = new StringBuilder();
            String line = "";
            // Read through the class loader with an "assets/" path rather than the AssetManager; a
            // missing file gives a null stream.
            InputStream in = context.getClassLoader().getResourceAsStream("assets/game_device_config.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing tolerates.
                builder.append(line);
            }
            in.close();
            reader.close();

            try {
                JSONObject jsonObject = new JSONObject(builder.toString());
                // Expects a top-level object with an "items" array; each element is handed to the
                // GameDeviceGroup constructor.
                JSONArray itemArray = jsonObject.getJSONArray("items");
                List<GameDeviceGroup> configList = new ArrayList<>();
                for (int i = 0; i < itemArray.length(); i++) {
                    JSONObject obj = itemArray.getJSONObject(i);
                    GameDeviceGroup gameItem = new GameDeviceGroup(obj);
                    configList.add(gameItem);
                }
                return configList;
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON yields null instead of a partial list.
                return null;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Reached only after a read error, which also yields null.
        return null;
    }
}
