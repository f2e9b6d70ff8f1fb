package com.jalvilin.kissone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.apis.ApiUser;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.blueUtils.DeviceManager;
import com.jalvilin.kissone.customViews.dialogs.AlertDialog;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.ProductInfo;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.stubdevice.StandInToy;
import com.jalvilin.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Toy jobs (issue 10): add, Bluetooth off, reconnect, disconnect, drop, notifications — with the stand-in toy. */
@RunWith(RobolectricTestRunner.class)
public class ToyJobsTest {
    private static final String ADDRESS = "11:22:33:44:55:66";
    /**
     * homeWithSavedToy grants these directly, and the add-toy test checks that the search screen
     * asks for all three.
     */
    private static final String[] BT_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};

    private Application app;
    private StubServer server;
    private UserInfo user;
    private BluetoothAdapter adapter;
    /**
     * Every controller built by open() is kept here so tearDown can destroy it even when a test
     * fails midway.
     */
    private final List<ActivityController<?>> opened = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Reset comes before the login below so the account and device state it creates lands in
        // freshly reset singletons.
        JobSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        server = JobSupport.startServer();
        user = JobSupport.logIn(app, "13800000010", "toy10pass");
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth starts on in every test; the Bluetooth-off test switches it off itself before
        // opening the search screen.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        // Screens left open would stay registered with the (static) LocalBroadcastManager.
        for (ActivityController<?> screen : opened) {
            // Each destroy is tried on its own and a RuntimeException is swallowed, so one screen
            // that cannot be destroyed does not stop the rest of the teardown, including stopping
            // the server.
            try {
                screen.destroy();
            } catch (RuntimeException alreadyGone) {
            }
        }
        // Sign-out runs while the server is still up, and the singletons are reset last, after
        // everything that uses them.
        AccountManager.getInstance().signOut(app);
        server.stop();
        // Removes the kissone.server system property so the next test starts without it.
        System.clearProperty("kissone.server");
        JobSupport.resetSingletons();
    }


    /**
     * setup() takes the activity through create, start and resume with a visible window before the
     * controller is recorded for teardown.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; for example,
     * idle(10100) lets a 10 s delayed task run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the resource id that the link button's current drawable was made from: link_normal
     * while no toy is connected, link once one is.
     */
    private static int linkIcon(MainActivity main) {
        ImageView link = main.findViewById(R.id.link_btn);
        return shadowOf(link.getDrawable()).getCreatedFromResId();
    }

    /** A toy added earlier (as SearchDevicesActivity saves it); MainActivity opens and reconnects to it. */
    private ActivityController<MainActivity> homeWithSavedToy(String localName, int toyType, StandInToy toy) {
        // Permissions are granted before the home screen opens so it can reconnect without a
        // permission prompt.
        shadowOf(app).grantPermissions(BT_PERMISSIONS);
        // Location too, which the home screen asks for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The record is saved before MainActivity is built, because the home screen reconnects
        // from the saved device on resume.
        BTDeviceInfo saved = new BTDeviceInfo();
        saved.localName = localName;
        saved.address = ADDRESS;
        saved.deviceId = 7;
        saved.toyType = toyType;
        saved.madaCount = 1;
        saved.madaType = 1;
        saved.isBleDevice = true;
        // Only toy type 5 is marked as a heat device, which is the type the heat test passes for
        // its toy.
        saved.isHotDevice = toyType == 5;
        DeviceManager.getInstance().saveDeviceInfo(app, saved);
        ActivityController<MainActivity> home = open(MainActivity.class, null);
        idle(200);
        // Each caller starts from a connected toy; 200 ms of looper time is enough for the
        // reconnect to finish.
        assertTrue(home.get().checkConnect());
        return home;
    }

    /**
     * Returns the latest dialog only when it is an AlertDialog that is showing with exactly this
     * title, and null otherwise, so assertNull(alert(...)) means no such alert is on screen.
     */
    private static Dialog alert(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()
                && title.equals(((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString())) {
            return dialog;
        }
        return null;
    }

    @Test
    public void addAToyFromTheLinkButtonFindsConnectsSavesAndSubmitsIt() throws Exception {
        StandInToy toy = new StandInToy(adapter, "JY11", ADDRESS, 7, 90);
        ActivityController<MainActivity> home = open(MainActivity.class, null);
        MainActivity main = home.get();
        // With no saved toy, the link button shows the unconnected icon, and tapping it opens the
        // add screen instead of asking to disconnect.
        assertEquals(R.mipmap.link_normal, linkIcon(main));

        main.findViewById(R.id.link_btn).performClick();
        Intent addIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddDeviceActivity.class.getName(), addIntent.getComponent().getClassName());
        // Home is paused and stopped as it would be beneath the add screen; it is resumed later to
        // check that the new toy shows as connected there.
        home.pause().stop();
        AddDeviceActivity add = open(AddDeviceActivity.class, addIntent).get();
        add.findViewById(R.id.ok_btn).performClick();
        Intent searchIntent = shadowOf(add).getNextStartedActivity();
        assertEquals(SearchDevicesActivity.class.getName(), searchIntent.getComponent().getClassName());
        SearchDevicesActivity search = open(SearchDevicesActivity.class, searchIntent).get();

        // It asks for the Bluetooth permissions; once granted, it scans and lists the toy.
        ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
        assertTrue(List.of(asked.requestedPermissions).containsAll(List.of(BT_PERMISSIONS)));
        // The shadow only records the permission request, so the grant and the
        // onRequestPermissionsResult callback are both done by hand before the scan can start.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // The toy advertises twice, and the list still reports two items, with the toy's row at
        // position 1.
        toy.advertise();
        toy.advertise();

        RecyclerView list = search.findViewById(R.id.recycle_view);
        // The RecyclerView creates its view holders only after a measure and a layout pass;
        // without them findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("鲸鱼", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        ImageView icon = row.findViewById(R.id.device_icon);
        // The icon is a BitmapDrawable, so the resource id is read from its bitmap's shadow.
        assertEquals(R.mipmap.jingyu, shadowOf(((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());

        // Tapping it: loading, the connection, then back to the home screen with the toy saved.
        row.findViewById(R.id.connect_btn).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(search.getLoadDialog() != null && loading.isShowing());
        // 1200 ms covers the connection and the closing of the loading dialog; afterwards both the
        // search and add screens are finishing and home is left.
        idle(1200);
        assertNull(search.getLoadDialog());
        assertFalse(loading.isShowing());
        assertTrue(search.isFinishing() && add.isFinishing());
        assertFalse(main.isFinishing());
        BTDeviceInfo saved = DeviceManager.getInstance().getCurrentDeviceInfo(app);
        assertEquals("JY11", saved.localName);
        assertEquals(ADDRESS, saved.address);
        // The saved record has toy type 1, although the search screen was only given the
        // advertised name JY11.
        assertEquals(1, saved.toyType);

        home.start().resume();
        idle(200);
        assertEquals(R.mipmap.link, linkIcon(main));
        // Exactly one GATT connection shows that resuming home with the new toy saved did not open
        // a second one.
        assertEquals("one connection to the toy", 1, shadowOf(toy.device).getBluetoothGatts().size());

        // submitToy: the toy is now in the user's toy list on the server.
        ResponseData[] reply = new ResponseData[1];
        Map<String, Object> query = new HashMap<>();
        query.put("userId", user.userId);
        new ApiUser(app).getToyList(query, data -> reply[0] = data);
        JobSupport.waitFor(() -> reply[0] != null);
        List<?> toys = (List<?>) reply[0].data;
        assertEquals(1, toys.size());
        assertEquals(1, ((ProductInfo) toys.get(0)).toyType);
        assertEquals("鲸鱼", ((ProductInfo) toys.get(0)).toyName);
    }

    @Test
    public void withBluetoothOffTheSearchAsksToTurnItOnAndThenScans() {
        StandInToy toy = new StandInToy(adapter, "JY11", ADDRESS, 7, 90);
        shadowOf(app).grantPermissions(BT_PERMISSIONS);
        shadowOf(adapter).setEnabled(false);
        SearchDevicesActivity search = open(SearchDevicesActivity.class, null).get();
        Intent request = shadowOf(search).getNextStartedActivityForResult().intent;
        // With the adapter off, the search screen starts an ACTION_REQUEST_ENABLE request for a
        // result instead of scanning.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // The adapter is enabled before the result is delivered, so the scan started by the result
        // handler finds Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        shadowOf(search).receiveResult(request, Activity.RESULT_OK, null);
        toy.advertise();

        RecyclerView list = search.findViewById(R.id.recycle_view);
        // getItemCount needs no layout pass, so no measure and layout are done here.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void homeReconnectsTheSavedToyOnResume() throws Exception {
        StandInToy toy = new StandInToy(adapter, "JY11", ADDRESS, 7, 90);
        MainActivity main = homeWithSavedToy("JY11", 1, toy).get();

        assertEquals(R.mipmap.link, linkIcon(main));
        assertEquals("JY11", BluetoothControl.getInstance().getCurrentDeviceInfo().localName);
        assertEquals(1, shadowOf(toy.device).getBluetoothGatts().size());
    }

    @Test
    public void theLinkButtonWhileConnectedAsksThenStopsAndDisconnectsTheToy() throws Exception {
        StandInToy toy = new StandInToy(adapter, "JY11", ADDRESS, 7, 90);
        ActivityController<MainActivity> home = homeWithSavedToy("JY11", 1, toy);
        MainActivity main = home.get();
        // Frames sent during the reconnect are cleared, so only the frames caused by the
        // disconnect are checked.
        toy.frames.clear();

        main.findViewById(R.id.link_btn).performClick();
        // While a toy is connected, the link button starts no activity and shows the disconnect
        // question instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog ask = alert(main.getString(R.string.are_you_sure_to_disconnect));
        ask.findViewById(R.id.btn_agreed).performClick();
        idle(300);

        assertFalse(toy.frames.isEmpty());
        // Byte 6 of a frame carries the level; every frame sent after agreeing must hold zero.
        for (byte[] frame : toy.frames) {
            assertEquals("only stop frames", 0, frame[6]);
        }
        // The single GATT is closed and the current device is cleared, so the icon returns to
        // link_normal.
        assertTrue(shadowOf(shadowOf(toy.device).getBluetoothGatts().get(0)).isClosed());
        assertNull(BluetoothControl.getInstance().getCurrentDeviceInfo());
        assertEquals(R.mipmap.link_normal, linkIcon(main));

        // Auto-connect is off now: coming back to the home screen does not reconnect.
        home.pause().resume();
        idle(200);
        // The GATT list still holds only the closed connection after pause and resume, so no new
        // connection was opened.
        assertEquals(1, shadowOf(toy.device).getBluetoothGatts().size());
        assertEquals(R.mipmap.link_normal, linkIcon(main));
    }

    @Test
    public void whenTheToyDropsAWeakSignalWaitsTenSecondsThenTheAlertShows() throws Exception {
        StandInToy toy = new StandInToy(adapter, "JY11", ADDRESS, 7, 90);
        MainActivity main = homeWithSavedToy("JY11", 1, toy).get();
        Activity wave = open(WaveActivity.class, null).get();
        String disconnected = main.getString(R.string.device_has_disconnected);

        // Status 8 (weak signal): a toast; the toy comes back within 10 s, so no alert.
        toy.drop(8);
        idle(100);
        assertEquals(main.getString(R.string.current_ble_signal_not_good), ShadowToast.getTextOfLatestToast());
        // Right after a status-8 drop, checkConnect is already false even though the alert is held
        // back.
        assertFalse(main.checkConnect());
        toy.comeBack();
        // 10100 ms takes the clock past the 10 s wait; because the toy came back first, no alert
        // appears and the toy counts as connected again.
        idle(10100);
        assertNull(alert(disconnected));
        assertTrue(main.checkConnect());

        // Status 8 again, and it stays away: after 10 s the alert shows on the current screen.
        toy.drop(8);
        // 5000 ms plus 5100 ms is 10100 ms in total: there is no alert halfway, and there is one
        // just after 10 s.
        idle(5000);
        assertNull(alert(disconnected));
        idle(5100);
        Dialog dialog = alert(disconnected);
        dialog.findViewById(R.id.btn_agreed).performClick();
        // Agreeing to the alert finishes the screen on top, WaveActivity, but leaves the home
        // screen open.
        assertTrue(wave.isFinishing());
        assertFalse(main.isFinishing());

        // Any other status: the alert at once.
        toy.comeBack();
        idle(100);
        assertTrue(main.checkConnect());
        Activity wave2 = open(WaveActivity.class, null).get();
        // Status 19 is not 8, so the alert shows within 100 ms with no 10 s wait.
        toy.drop(19);
        idle(100);
        alert(disconnected).findViewById(R.id.btn_agreed).performClick();
        assertTrue(wave2.isFinishing());
    }

    @Test
    public void heatLevelAndAdcReadingsReachTheirScreens() throws Exception {
        StandInToy toy = new StandInToy(adapter, "PLY1", ADDRESS, 7, 90);
        // Type 5 makes the saved toy a heat device, which the heat icon on the wave screen
        // requires.
        homeWithSavedToy("PLY1", 5, toy);

        WaveActivity wave = open(WaveActivity.class, null).get();
        ImageView heat = wave.findViewById(R.id.navi_right_image_view);
        assertEquals(R.mipmap.hot_close, shadowOf(heat.getDrawable()).getCreatedFromResId());
        // A battery notification whose second value is 1 switches the heat icon from hot_close to
        // hot_open.
        toy.notifyBattery(80, 1);
        idle(100);
        assertEquals(R.mipmap.hot_open, shadowOf(heat.getDrawable()).getCreatedFromResId());

        Intent game = new Intent(app, GameWebActivity.class).putExtra("gameId", 1)
                .putExtra("gameUrl", server.baseUrl() + "/kistoy/game1/");
        GameWebActivity web = open(GameWebActivity.class, game).get();
        // A 345 reading from the toy ends up in the adc_tv text of the open game page.
        toy.notifyAdc(345);
        idle(100);
        assertEquals("输入的adc:345", ((TextView) web.findViewById(R.id.adc_tv)).getText().toString());
    }
}
