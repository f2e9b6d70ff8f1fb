package com.jalvilin.kissone.blueUtils;

import org.json.JSONObject;

/**
 * A toy: its type from assets/device_item.json (matched by the advertised local name), plus the
 * id and address a scan finds and the state reported while connected.
 */
public class BTDeviceInfo {
    public int deviceId;
    public String address;
    public String localName = "";
    public String displayName;
    public int toyType;
    public int madaCount;
    public int madaType;
    public boolean isBleDevice;
    public boolean isHotDevice;

    public boolean isConnected;
    public int battery;
    public int hotLevel;

    public BTDeviceInfo() {
    }

    public BTDeviceInfo(JSONObject jsonObject) {
        try {
            if (jsonObject.has("localName")) localName = jsonObject.getString("localName");
            if (jsonObject.has("displayName")) displayName = jsonObject.getString("displayName");
            if (jsonObject.has("toyType")) toyType = jsonObject.getInt("toyType");
            if (jsonObject.has("madaCount")) madaCount = jsonObject.getInt("madaCount");
            if (jsonObject.has("madaType")) madaType = jsonObject.getInt("madaType");
            if (jsonObject.has("isBleDevice")) isBleDevice = jsonObject.getBoolean("isBleDevice");
            if (jsonObject.has("isHotDevice")) isHotDevice = jsonObject.getBoolean("isHotDevice");
        } catch (Exception e) {
        }
    }

    /**
     * An independent copy, so a found device can take its own id and address.
     */
    public BTDeviceInfo copyOne() {
        BTDeviceInfo info = new BTDeviceInfo();
        info.deviceId = deviceId;
        info.address = address;
        info.localName = localName;
        info.displayName = displayName;
        info.toyType = toyType;
        info.madaCount = madaCount;
        info.madaType = madaType;
        info.isBleDevice = isBleDevice;
        info.isHotDevice = isHotDevice;
        info.isConnected = isConnected;
        info.battery = battery;
        info.hotLevel = hotLevel;
        return info;
    }
}
