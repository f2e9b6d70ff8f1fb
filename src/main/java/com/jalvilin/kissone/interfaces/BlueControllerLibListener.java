/*
 * Callbacks to show an Rtc alert and report whether calling.
 */
package com.jalvilin.kissone.interfaces;

public interface BlueControllerLibListener {
	public void onShowRtcAlert();
	public boolean onIsRtcCalling();
}
