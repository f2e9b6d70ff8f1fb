/*
 * Process-wide bridge that passes RTC call queries to a listener another part of the app installs.
 * With no listener set, showRtcAlert does nothing and isRtcCalling reports false.
 */
package com.jalvilin.kissone.managers;

import com.jalvilin.kissone.interfaces.BlueControllerLibListener;
import com.jalvilin.kissone.interfaces.BlueControllerShareListener;

public class BlueControllerLib {
    /**
     * Public and assigned from outside; every call reads its current value.
     */
    public BlueControllerLibListener libListener;
    public BlueControllerShareListener shareListener;

    /**
     * Volatile with the double-checked lock in getInstance, so threads share one fully built
     * instance.
     */
    private static volatile BlueControllerLib singleton;
    public static BlueControllerLib getInstance() {
        if (singleton == null) {
            synchronized (BlueControllerLib.class) {
                if (singleton == null) {
                    singleton = new BlueControllerLib();
                }
            }
        }
        return singleton;
    }

    public void showRtcAlert() {
        if (libListener != null) {
            libListener.onShowRtcAlert();
        }
    }

    public boolean isRtcCalling() {
        if (libListener != null) {
            return libListener.onIsRtcCalling();
        } else {
            return false;
        }
    }
}
