/*
 * Keeps the single remembered device in the private "device_info" SharedPreferences file and
 * rebuilds it as a BTDeviceInfo on request, through one lazily created shared instance.
 * saveDeviceInfo overwrites every stored field and turns isAutoConnect on, and
 * removeDeviceInfoAtCache only turns it off.
 */
package com.jalvilin.kissone.blueUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 连接设备信息，存储
 */

public class DeviceManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object; the
     * second null check inside the lock stops two threads that both saw null from each creating
     * one.
     */
    private static volatile DeviceManager singleton;

    /**
     * Held in memory only: it starts true in each new process and is not written to the
     * preferences.
     */
    public boolean isAutoConnect = true;

    public static DeviceManager getInstance() {
        if (singleton == null) {
            synchronized (DeviceManager.class) {
                if (singleton == null) {
                    singleton = new DeviceManager();
                }
            }
        }
        return singleton;
    }


    public void saveDeviceInfo(Context context, BTDeviceInfo device) {
        SharedPreferences sp = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("deviceId", device.deviceId);
        editor.putString("address", device.address);
        editor.putString("localName", device.localName);
        editor.putString("displayName", device.displayName);
        editor.putInt("toyType", device.toyType);

        editor.putInt("madaCount", device.madaCount);// 控制震动个数
        editor.putInt("madaType", device.madaType);// 震动类型

        editor.putBoolean("isBleDevice", device.isBleDevice);
        editor.putBoolean("isHotDevice", device.isHotDevice);

        // commit writes synchronously, so a getCurrentDeviceInfo call right after this returns
        // sees the new values.
        editor.commit();
        isAutoConnect = true;

    }
    /**
     * The stored entries stay in place, so getCurrentDeviceInfo still returns the device after
     * this call.
     */
    public void removeDeviceInfoAtCache(Context context) {
        isAutoConnect = false;
    }

    public BTDeviceInfo getCurrentDeviceInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String address = sp.getString("address", "");
        // An empty or missing address means nothing was saved and gives null. Otherwise missing
        // keys fall back to 0, empty strings, isBleDevice true and isHotDevice false.
        if (!TextUtils.isEmpty(address)) {
            int deviceId = sp.getInt("deviceId", 0);
            String localName = sp.getString("localName", "");
            String displayName = sp.getString("displayName", "");
            int toyType = sp.getInt("toyType", 0);

            int madaCount = sp.getInt("madaCount", 0);
            int madaType = sp.getInt("madaType", 0);
            boolean isBleDevice = sp.getBoolean("isBleDevice", true);
            boolean isHotDevice = sp.getBoolean("isHotDevice", false);

            BTDeviceInfo deviceInfo = new BTDeviceInfo();
            deviceInfo.deviceId = deviceId;
            deviceInfo.address = address;
            deviceInfo.localName = localName;
            deviceInfo.displayName = displayName;
            deviceInfo.toyType = toyType;

            deviceInfo.madaCount = madaCount;
            deviceInfo.madaType = madaType;

            deviceInfo.isBleDevice = isBleDevice;
            deviceInfo.isHotDevice = isHotDevice;
            return deviceInfo;
        }
        return null;
    }
}
