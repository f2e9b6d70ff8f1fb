/*
 * Turns the phone's motion into device control. ShakeManager is created once in onCreate, then
 * started in onResume and stopped in onPause. Each intensity it reports is plotted in
 * ModelDisplayView. If a device is connected, the intensity is also scaled by 100 and sent to both
 * channels through BluetoothControl. Leaving the foreground also sends a stop command to a
 * connected device.
 */
package com.jalvilin.kissone;

import android.os.Bundle;
import android.view.View;

import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.customViews.ModelDisplayView;
import com.jalvilin.kissone.managers.ShakeManager;

/**
 * Drives the connected device from the phone's motion: every intensity ShakeManager reports is
 * shown in the display view and sent to both channels.
 */
public class ShakeActivity extends WSBaseActivity implements ShakeManager.OnShakeListener {

    private CustomNavigationBar navigationBar;
    private ModelDisplayView modelDisplayView;
    private ShakeManager shakeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shake);
        setAndroidNativeLightStatusBar(false);

        initViews();

        // Created here, before the first onResume, because onResume and onPause only start and
        // stop it.
        shakeManager = new ShakeManager(this);
        shakeManager.setOnShakeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        shakeManager.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sensor is only listened to while the screen is in front, and the device stops with it.
        shakeManager.stop();
        stopVibrate();
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.music_model3), getColor(R.color.white));
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setLeftImageResIdWithWhite(R.mipmap.navi_back2);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        modelDisplayView = findViewById(R.id.display_view);
    }

    @Override
    public void onShakeWithIntensity(float intensity) {
        modelDisplayView.addValue(intensity);

        // Example: intensity 0.37 gives sense 37, and the cast truncates, so 0.999 gives 99.
        // Nothing here clamps the value, so an intensity above 1 gives more than 100.
        int sense = (int) (100 * intensity);
        // Without a connected device the value is only plotted.
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendControlBoth(sense, sense);
        }
    }

    /**
     * Sends stop only while a device is connected, so leaving the screen with no device sends
     * nothing over Bluetooth.
     */
    private void stopVibrate() {
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }
    }
}
