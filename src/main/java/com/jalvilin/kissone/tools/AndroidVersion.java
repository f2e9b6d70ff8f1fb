package com.jalvilin.kissone.tools;

import android.os.Build;

public class AndroidVersion {

    /**
     * Android 12 (API 31) and above, where Bluetooth scans need BLUETOOTH_SCAN/CONNECT instead of
     * location.
     */
    public static boolean isAndroid12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
