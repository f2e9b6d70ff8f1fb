package com.jalvilin.kissone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.jalvilin.kissone.apis.ApiCommon;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.blueUtils.DeviceManager;
import com.jalvilin.kissone.blueUtils.OnBTListener;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.managers.AppManager;
import com.jalvilin.kissone.managers.GameSettingManager;
import com.jalvilin.kissone.tools.AES256Util;
import com.jalvilin.stubdevice.StandInToy;
import com.jalvilin.stubserver.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the job tests share: the stub server, waiting for replies, a logged-in user, a connected toy. */
public final class JobSupport {
    /**
     * Only static helpers; no instance is ever made.
     */
    private JobSupport() {
    }

    /** Starts the stub server and points the app's network setting at it. */
    public static StubServer startServer() throws Exception {
        // The property must be set before any API object sends a request; each test's tearDown
        // clears it again.
        StubServer server = StubServer.start();
        System.setProperty("kissone.server", server.baseUrl());
        return server;
    }

    /** Turns the main looper until done holds, at most 10 s; fails if it never does. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, not the looper's clock. Each turn runs what other
        // threads posted to the main looper and then sleeps 10 ms so those threads can progress,
        // giving at most about 1000 turns.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // done is asked once more here, so a condition that became true during the last sleep
        // still passes.
        assertTrue("not done within 10 s", done.getAsBoolean());
    }

    /** Registers a phone account on the server through the app's own API and logs it in as the app does. */
    public static UserInfo logIn(Application app, String phone, String password) throws Exception {
        // Phone and password are sent AES256Util-encoded. The phone needs at least four
        // characters, because the user name is built from its last four and substring throws on
        // anything shorter.
        Map<String, Object> options = new HashMap<>();
        options.put("password", AES256Util.encode(password));
        options.put("phone", AES256Util.encode(phone));
        options.put("userName", "User " + phone.substring(phone.length() - 4));
        options.put("sex", 2);
        // The one-element array lets the callback lambda hand the reply back to this method.
        ResponseData[] reply = new ResponseData[1];
        new ApiCommon(app).registerUser(options, data -> reply[0] = data);
        waitFor(() -> reply[0] != null);
        assertEquals(ResponseData.successCode, reply[0].code);
        // The reply's data is cast to UserInfo and stored through AccountManager, so screens
        // opened later read this account.
        UserInfo user = (UserInfo) reply[0].data;
        AccountManager.getInstance().setUser(app, user);
        return user;
    }

    /** Forgets the app's process-wide state that a test's screens leave behind. */
    public static void resetSingletons() throws Exception {
        // Each listed class must declare a static field named singleton, or getDeclaredField
        // throws NoSuchFieldException; setting it to null drops the instance the previous test
        // built.
        for (Class<?> c : new Class<?>[]{BluetoothControl.class, DeviceManager.class, AppManager.class,
                GameSettingManager.class}) {
            Field f = c.getDeclaredField("singleton");
            f.setAccessible(true);
            f.set(null, null);
        }
        // MainActivity keeps a static reference of its own, which is cleared for the same reason.
        MainActivity.mainActivity = null;
    }

    /**
     * Makes a fresh BluetoothControl, lets it find the stand-in toy named localName (as listed in
     * device_item.json) and connects to it, as SearchDevicesActivity does.
     */
    public static StandInToy connectToy(Application app, String localName) throws Exception {
        // Only BluetoothControl's singleton is cleared here, so the scan and connection use a new
        // instance even when resetSingletons was not called.
        Field singleton = BluetoothControl.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // The shadow application grants the Bluetooth and location permissions up front, so the
        // app's permission checks pass before the scan.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInToy toy = new StandInToy(adapter, localName, "11:22:33:44:55:66", 7, 90);
        List<BTDeviceInfo> found = new ArrayList<>();
        // The listener keeps only the latest device list the scan reported. The connection
        // callbacks stay empty because success is checked through isDeviceConnected instead.
        OnBTListener listener = new OnBTListener() {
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
        BluetoothControl bt = BluetoothControl.getInstance();
        bt.addBTListener(listener);
        // The toy advertises between startScan and stopScan, and found.get(0) is read right after,
        // so the scan result must reach the listener synchronously. If no device arrived, get(0)
        // throws IndexOutOfBoundsException.
        bt.startScan(app);
        toy.advertise();
        bt.stopScan();
        bt.removeBTListener(listener);
        BTDeviceInfo info = found.get(0);
        bt.setCurrentDeviceInfo(info);
        // Only a device the scan marked as BLE is connected; 100 ms of looper time lets the
        // connection callbacks run before the assertion.
        if (info.isBleDevice) {
            bt.connectDevice(bt.getBluetoothDeviceByAddress(info.address), app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(bt.isDeviceConnected());
        }
        return toy;
    }
}
