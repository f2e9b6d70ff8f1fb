package com.jalvilin.kissone.blueUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.jalvilin.kissone.enums.DeviceControlType;
import com.jalvilin.stubdevice.StandInToy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothControlTest {

    private static final String ADDRESS = "11:22:33:44:55:66";

    private Application app;
    private StandInToy toy;
    private BluetoothControl bt;
    /**
     * The list from the latest updateSearchDevices call replaces the old one, so its size is the
     * count in the most recent report, not a running total.
     */
    private final List<BTDeviceInfo> found = new ArrayList<>();
    /**
     * Connection callbacks stored as "state/status" in arrival order; the tests compare its
     * toString, as in "[false/133, true/0]".
     */
    private final List<String> events = new ArrayList<>();

    // Held here: BluetoothControl keeps its listeners weakly.
    private final OnBTListener btListener = new OnBTListener() {
        @Override
        public void updateSearchDevices(List<BTDeviceInfo> list) {
            found.clear();
            found.addAll(list);
        }

        @Override
        public void connectedDeviceWithState(boolean state, int status) {
            events.add(state + "/" + status);
        }

        @Override
        public void updateGranted(boolean granted) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // The static field is cleared before getInstance is called, so the instance, listeners and
        // connection of an earlier test are dropped.
        Field singleton = BluetoothControl.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Robolectric's shadow application reports permissions as denied until they are granted
        // here.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The toy is built on the same shadow adapter the control scans with, so its
        // advertisements reach that scan.
        toy = new StandInToy(adapter, "JY11", ADDRESS, 7, 90);
        bt = BluetoothControl.getInstance();
        bt.addBTListener(btListener);
    }

    /**
     * The toy advertises twice during one scan, and exactly one result must be reported, so
     * repeated advertisements from one device must merge into a single entry.
     */
    private BTDeviceInfo scan() {
        bt.startScan(app);
        toy.advertise();
        toy.advertise();
        bt.stopScan();
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Makes the scanned device current, connects, then runs 100 ms of main-looper time so that the
     * queued GATT callbacks are delivered before the single success event is checked.
     */
    private void connect() {
        BTDeviceInfo info = scan();
        bt.setCurrentDeviceInfo(info);
        bt.connectDevice(bt.getBluetoothDeviceByAddress(info.address), app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[true/0]", events.toString());
    }

    @Test
    public void aControlCommandReachesTheToyAsTheFrameTheAppMeant() {
        connect();

        bt.sendControl1(60);

        // One control call must produce exactly one frame written to the toy.
        assertEquals(1, toy.frames.size());
        byte[] frame = toy.frames.get(0);
        // The fixed leading bytes and the command byte at index 5 are compared as raw values.
        assertEquals(0x23, frame[0]);
        assertEquals(0x5A, frame[1]);
        assertEquals(0x31, frame[5]);
        // Shake toys (type 1) map 1..100 onto 50..100.
        assertEquals(80, frame[6]);
        // The cast is needed because calcCheckSum returns a value wider than a byte; byte 11 must
        // match it.
        assertEquals((byte) EnDesCommand.calcCheckSum(frame, 11), frame[11]);
    }

    /**
     * Two starts and one stop must leave no LE scan callback on the shadow adapter, so a second
     * start must not leave an earlier callback registered.
     */
    @Test
    public void aSecondSearchLeavesNoScanRunningOnceStopped() {
        bt.startScan(app);
        bt.startScan(app);
        bt.stopScan();

        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void changingTheControlTypeResendsTheLevelLastSet() throws Exception {
        connect();
        // bleControl is private, so it is read by reflection in order to call BleControl directly.
        Field field = BluetoothControl.class.getDeclaredField("bleControl");
        field.setAccessible(true);
        BleControl ble = (BleControl) field.get(bt);

        // One intensity frame, then one frame for each of the two type changes: three frames in
        // all, and each must carry level 60 at byte 6.
        ble.sendIntensity(60, DeviceControlType.DeviceControlTypeA);
        ble.changeControlType(DeviceControlType.DeviceControlTypeB);
        ble.changeControlType(DeviceControlType.DeviceControlTypeAB);

        assertEquals(3, toy.frames.size());
        for (byte[] frame : toy.frames) {
            assertEquals(60, frame[6]);
        }
    }

    @Test
    public void notificationsTurnOnWhenTheServiceOffersMoreCharacteristicsAndDescriptors() {
        List<Integer> adcs = new ArrayList<>();
        OnBTBatteryListener listener = new OnBTBatteryListener() {
            @Override
            public void updateAdc(int adc) {
                adcs.add(adc);
            }

            @Override
            public void updateBattery(int a) {
            }
        };
        // Registered before connecting, so it is already in place when the ADC notification
        // arrives.
        bt.addBatteryListener(listener);
        // The toy's service offers more characteristics and descriptors than the connection needs,
        // and notifications must still be switched on.
        toy.offerMore();
        connect();

        toy.notifyAdc(300);
        // The notification reaches the listener only after main-looper time has run, and the ADC
        // value 300 must arrive exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("[300]", adcs.toString());
    }

    @Test
    public void aFailedConnectionIsClosedBeforeTheNextTry() {
        BTDeviceInfo info = scan();
        bt.setCurrentDeviceInfo(info);
        BluetoothDevice device = bt.getBluetoothDeviceByAddress(info.address);
        toy.drop(133); // out of range: the attempt gets no answer ...
        bt.connectDevice(device, app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        toy.drop(133); // ... until it fails with status 133
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[false/133]", events.toString());

        bt.connectDevice(device, app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        toy.comeBack();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Robolectric records each GATT opened for the device in order; index 0 is the failed
        // attempt, which must be closed before the second one succeeds.
        List<android.bluetooth.BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertEquals("[false/133, true/0]", events.toString());
    }
}
