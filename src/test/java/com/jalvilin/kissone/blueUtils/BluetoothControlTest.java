package com.jalvilin.kissone.blueUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.SearchDevicesActivity;
import com.jalvilin.kissone.adapters.SearchDevicesAdapter;
import com.jalvilin.stubdevice.StandInToy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    private final List<BTDeviceInfo> found = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private BTDeviceInfo updated;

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

    private final OnBTBatteryListener batteryListener = new OnBTBatteryListener() {
        @Override
        public void updateAdc(int adc) {
        }

        @Override
        public void updateBattery(int a) {
        }

        @Override
        public void updateDeviceInfo(BTDeviceInfo info) {
            updated = info;
        }
    };

    @Before
    public void setUp() throws Exception {
        Field singleton = BluetoothControl.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        toy = new StandInToy(adapter, "JY11", ADDRESS, 7, 90);
        bt = BluetoothControl.getInstance();
        bt.addBTListener(btListener);
        bt.addBatteryListener(batteryListener);
    }

    private BTDeviceInfo scan() {
        bt.startScan(app);
        toy.advertise();
        toy.advertise();
        bt.stopScan();
        assertEquals(1, found.size());
        return found.get(0);
    }

    private void connect() {
        BTDeviceInfo info = scan();
        bt.setCurrentDeviceInfo(info);
        bt.connectDevice(bt.getBluetoothDeviceByAddress(info.address), app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[true/0]", events.toString());
    }

    @Test
    public void scanningFindsTheToyAsItsConfiguredDevice() throws Exception {
        BTDeviceInfo info = scan();

        JSONObject config = new JSONObject(new String(getClass().getClassLoader()
                .getResourceAsStream("assets/device_item.json").readAllBytes(), "UTF-8"))
                .getJSONArray("items").getJSONObject(0);
        assertEquals("JY11", config.getString("localName"));
        assertEquals("JY11", info.localName);
        assertEquals(ADDRESS, info.address);
        assertEquals(7, info.deviceId);
        assertEquals(config.getString("displayName"), info.displayName);
        assertEquals(config.getInt("toyType"), info.toyType);
        assertEquals(config.getInt("madaType"), info.madaType);
        assertEquals(config.getBoolean("isBleDevice"), info.isBleDevice);
    }

    @Test
    public void aControlCommandReachesTheToyAsTheFrameTheAppMeant() {
        connect();

        bt.sendControl1(60);

        assertEquals(1, toy.frames.size());
        byte[] frame = toy.frames.get(0);
        assertEquals(0x23, frame[0]);
        assertEquals(0x5A, frame[1]);
        assertEquals(0x31, frame[5]);
        // Shake toys (type 1) map 1..100 onto 50..100.
        assertEquals(80, frame[6]);
        assertEquals((byte) EnDesCommand.calcCheckSum(frame, 11), frame[11]);
    }

    @Test
    public void batteryNotificationUpdatesBatteryAndHeatLevel() {
        connect();

        toy.notifyBattery(64, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        assertNotNull(updated);
        assertEquals(64, updated.battery);
        assertEquals(1, updated.hotLevel);
        assertEquals(64, bt.getCurrentDeviceInfo().battery);
    }

    @Test
    public void turningBluetoothOnFromTheSearchScreenStartsTheScan() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        SearchDevicesActivity screen = Robolectric.buildActivity(SearchDevicesActivity.class).setup().get();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(adapter).setEnabled(true);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        toy.advertise();

        RecyclerView list = screen.findViewById(R.id.recycle_view);
        assertEquals("JY11", ((SearchDevicesAdapter) list.getAdapter()).getDeviceInfos().get(0).localName);
    }
}
