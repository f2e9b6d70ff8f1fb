/*
 * Callback contract for ADC and battery readings, with an optional device-info update.
 */
package com.jalvilin.kissone.blueUtils;

/**
 * 电池电量监测
 */

public interface OnBTBatteryListener {

    void updateAdc(int adc);
    void updateBattery(int battery);

    default void updateDeviceInfo(BTDeviceInfo btDeviceInfo) {

    }
}
