/*
 * Callback contract reporting scanned devices, a connection result with its status, and a granted
 * flag.
 */
package com.jalvilin.kissone.blueUtils;

import java.util.List;

public interface OnBTListener {
    void updateSearchDevices(List<BTDeviceInfo> deviceInfoList);
    void connectedDeviceWithState(boolean state, int status);
    void updateGranted(boolean granted);
}
