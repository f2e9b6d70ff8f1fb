package com.jalvilin.kissone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.blueUtils.OnBTListener;
import com.jalvilin.stubdevice.StandInToy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShakeActivityTest {

    private final List<BTDeviceInfo> found = new ArrayList<>();

    // Held here: BluetoothControl keeps its listeners weakly.
    private final OnBTListener btListener = new OnBTListener() {
        @Override
        public void updateSearchDevices(List<BTDeviceInfo> list) {
            found.clear();
            found.addAll(list);
        }

        @Override
        public void connectedDeviceWithState(boolean state, int status) {
        }

        @Override
        public void updateGranted(boolean granted) {
        }
    };

    @Test
    public void movingThePhoneDrivesTheToyUntilTheScreenLeaves() throws Exception {
        Field singleton = BluetoothControl.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInToy toy = new StandInToy(adapter, "JY11", "11:22:33:44:55:66", 7, 90);
        BluetoothControl bt = BluetoothControl.getInstance();
        bt.addBTListener(btListener);
        bt.startScan(app);
        toy.advertise();
        toy.advertise();
        bt.stopScan();
        BTDeviceInfo info = found.get(0);
        bt.setCurrentDeviceInfo(info);
        bt.connectDevice(bt.getBluetoothDeviceByAddress(info.address), app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(bt.isDeviceConnected());

        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);

        ActivityController<ShakeActivity> controller = Robolectric.buildActivity(ShakeActivity.class).setup();
        SensorEventListener listener = sensors.getListeners().get(0);
        assertTrue(sensors.hasListener(listener, accelerometer));

        // An X change of 10 is half of ShakeManager's full scale, so both channels get 50.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{10f, 0f, 0f}).build());
        assertEquals(1, toy.frames.size());
        assertEquals(0x31, toy.frames.get(0)[5]);

        controller.pause();
        assertFalse(sensors.hasListener(listener));
        assertEquals(2, toy.frames.size());
    }
}
