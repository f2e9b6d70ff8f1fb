/*
 * Turns the connected device's motor type into localized labels for its first and second motor
 * controls, and turns a device type number into an image name. Both label methods read the current
 * device from BluetoothControl and return "" when no device is connected or the type is unknown.
 */
package com.jalvilin.kissone.managers;

import android.content.Context;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.enums.MadaType;
import com.jalvilin.kissone.tools.ContextVal;

public class MadaManager {
    public static String getMada1Title() {
        Context context = ContextVal.getAppContext();
        BTDeviceInfo deviceInfo = BluetoothControl.getInstance().getCurrentDeviceInfo();
        // No connected device means no label, rather than an error.
        if (deviceInfo == null) {
            return "";
        }

        // Combined types label their first motor here and their second in getMada2Title. For
        // example, MadaType_XiAndChoucha gives shunxi_level here and paoji_level there.
        int madaType = deviceInfo.madaType;
        if (madaType == MadaType.MadaType_Shake.getCode()) {
            return context.getString(R.string.vibrate_level);
        } else if (madaType == MadaType.MadaType_Choucha.getCode()) {
            return context.getString(R.string.paoji_level);
        } else if (madaType == MadaType.MadaType_Xi.getCode()) {
            return context.getString(R.string.shunxi_level);
        } else if (madaType == MadaType.MadaType_XiAndChoucha.getCode()) {
            return context.getString(R.string.shunxi_level);
        } else if (madaType == MadaType.MadaType_XiAndShake.getCode()) {
            return context.getString(R.string.shunxi_level);
        } else if (madaType == MadaType.MadaType_ShakeAndChoucha.getCode()) {
            return context.getString(R.string.vibrate_level);
        } else if (madaType == MadaType.MadaType_ShakeTWO.getCode()) {
            // MadaType_ShakeTWO is the only type whose two motors use numbered labels,
            // vibrate_level1 and vibrate_level2.
            return context.getString(R.string.vibrate_level1);
        } else {
            return "";
        }
    }

    public static String getMada2Title() {
        Context context = ContextVal.getAppContext();
        BTDeviceInfo deviceInfo = BluetoothControl.getInstance().getCurrentDeviceInfo();
        if (deviceInfo == null) {
            return "";
        }

        // Only the three combined types and MadaType_ShakeTWO have a second motor label;
        // single-motor types fall through to "".
        int madaType = deviceInfo.madaType;
        if (madaType == MadaType.MadaType_XiAndChoucha.getCode()) {
            return context.getString(R.string.paoji_level);
        } else if (madaType == MadaType.MadaType_XiAndShake.getCode()) {
            return context.getString(R.string.vibrate_level);
        } else if (madaType == MadaType.MadaType_ShakeAndChoucha.getCode()) {
            return context.getString(R.string.paoji_level);
        } else if (madaType == MadaType.MadaType_ShakeTWO.getCode()) {
            return context.getString(R.string.vibrate_level2);
        } else {
            return "";
        }
    }

    /**
     * Returns a name string, not a resource id, for callers to resolve. Types 2 and 4 both give
     * "paoji", and any number outside 1–11 gives "".
     */
    public static String getDeviceImage(int deviceType) {
        if (deviceType == 1) {
            return "jingyu";
        } else if (deviceType == 2) {
            return "paoji";
        } else if (deviceType == 3) {
            return "tandandan";
        } else if (deviceType == 4) {
            return "paoji";
        } else if (deviceType == 5) {
            return "polly_pro";
        } else if (deviceType == 6) {
            return "kouhong";
        } else if (deviceType == 7) {
            return "polly_max";
        } else if (deviceType == 8) {
            return "tutu";
        } else if (deviceType == 9) {
            return "device_milu_ruti";
        } else if (deviceType == 10) {
            return "device_milu_shuxi";
        } else if (deviceType == 11) {
            return "device_milu_shake";
        } else {
            return "";
        }
    }
}
