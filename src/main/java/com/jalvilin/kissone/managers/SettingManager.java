/*
 * A process-wide singleton that keeps wave settings in memory and reads or writes a few small
 * preferences. The sort number lives in the "setting" preferences file under "sort". The device
 * checks read the BLE name stored under "localName" in the "device_info" file, which this class
 * only reads. waveIndex and waveInfos are plain shared fields with no persistence.
 */
package com.jalvilin.kissone.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvilin.kissone.dataModels.WaveInfo;

import java.util.List;

public class SettingManager {
    private static volatile SettingManager singleton;

    public int waveIndex;
    public List<WaveInfo> waveInfos;

    public static SettingManager getInstance() {
        if (singleton == null) {
            synchronized (SettingManager.class) {
                if (singleton == null) {
                    singleton = new SettingManager();
                }
            }
        }
        return singleton;
    }

    /**
     * 获取排序号
     */
    public int getSort(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Returns 0 when no sort number has been saved.
        int sortCode = sharedPreferences.getInt("sort", 0);
        return sortCode;
    }

    /**
     * 设置排序号
     */
    public void setSort(Context context, int sortCode){
        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("sort", sortCode);
        // commit writes synchronously on the calling thread, and its success result is ignored.
        edit.commit();
    }

    //是否是游戏设备
    public boolean isGameDevice(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String localName = sharedPreferences.getString("localName", "");
        // Exact, case-sensitive comparison against four fixed names. isTangDandanDevice is true
        // only for one of them, SYQ1, so it implies this check.
        if (localName.equals("JY11") || localName.equals("SYQ1") || localName.equals("PLY1") || localName.equals("QCKH")){
            return true;
        }
        return false;
    }

    //是否是 SYQ1 设备
    public boolean isTangDandanDevice(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String localName = sharedPreferences.getString("localName", "");
        if (localName.equals("SYQ1")){
            return true;
        }
        return false;
    }

    //获取当前的BLE设备名
    public String getLocalName(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        return sharedPreferences.getString("localName", "");
    }
}
