package com.jalvilin.kissone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.apis.ApiWave;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.customViews.SharePannelView;
import com.jalvilin.kissone.customViews.customViews.actionsheet.ActionSheetCell;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.ShapeInfo;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.dataModels.WaveInfo;
import com.jalvilin.kissone.dbHelper.ShapeDBHelper;
import com.jalvilin.kissone.dbHelper.WaveDBHelper;
import com.jalvilin.kissone.managers.SettingManager;
import com.jalvilin.kissone.viewHolders.HomeWaveViewHolder1;
import com.jalvilin.kissone.viewHolders.HomeWaveViewHolder2;
import com.jalvilin.kissone.viewHolders.MyWaveViewHolder1;
import com.jalvilin.kissone.viewHolders.MyWaveViewHolder2;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Wave jobs from the wave tab, with a connected stand-in toy (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class WaveJobsTest {
    private Application app;
    private StubServer server;
    private UserInfo user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = JobSupport.startServer();
        user = JobSupport.logIn(app, "13800000011", "secret11");
    }

    @After
    public void tearDown() {
        // The player tests assign SettingManager.waveInfos directly, so it is cleared here along
        // with the connected device.
        BluetoothControl.getInstance().setCurrentDeviceInfo(null);
        SettingManager.getInstance().waveInfos = null;
        AccountManager.getInstance().signOut(app);
        server.stop();
        System.clearProperty("kissone.server");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The levels (byte 6) of the frames with this command (byte 5) the toy got, in order. */
    private static List<Integer> levels(StandInToy toy, int command) {
        // Bytes are masked with 0xFF so levels read as 0 to 255; a frame with command 0x31 and
        // byte 6 at 100 adds 100, in the order the frames arrived.
        List<Integer> list = new ArrayList<>();
        for (byte[] frame : toy.frames) {
            if ((frame[5] & 0xFF) == command) {
                list.add(frame[6] & 0xFF);
            }
        }
        return list;
    }

    private static List<Integer> nonZero(List<Integer> levels) {
        // Removes the zeros in place and returns the same list; every caller passes a fresh list
        // from levels().
        levels.removeIf(level -> level == 0);
        return levels;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, with no meta state, so each call is a separate
        // single-pointer event.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * A down and an up at the same point with no move in between, which views handle as a tap.
     */
    private static void tapAt(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Depth-first search that includes the root itself; it finds views added straight to the
     * window decor, such as action sheet rows and the share panel, which findViewById on content
     * ids would not reach.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Picks row index of the heat action sheet (0 on, 1 off) and lets it slide away. */
    private static void chooseHeat(WaveActivity activity, int index) {
        // The sheet needs 100 ms to appear, rows are matched by their string tag "0" or "1", and
        // the final 1000 ms lets the sheet slide away before anything is checked.
        activity.findViewById(R.id.navi_right_item).performClick();
        idle(100);
        for (ActionSheetCell cell : find(decor(activity), ActionSheetCell.class)) {
            if (cell.getTag().equals("" + index)) {
                tapAt(cell, cell.getWidth() / 2f, cell.getHeight() / 2f);
            }
        }
        idle(1000);
    }

    private static WaveInfo wave(String waveId, String name, int lineCount, int madaType) {
        WaveInfo info = new WaveInfo();
        info.waveId = waveId;
        info.name = name;
        info.lineCount = lineCount;
        info.madaType = madaType;
        // The creation time is set now so the my-waves test can compare it with the copy stored in
        // the database.
        info.createdTime = System.currentTimeMillis();
        return info;
    }

    /**
     * Rows are numbered from 1 in argument order; writeShapes(db, 0, 2, 4) stores shape indexes 0,
     * 2 and 4 with ids and timestamps 1, 2 and 3.
     */
    private void writeShapes(String dbName, int... shapes) {
        ShapeDBHelper helper = new ShapeDBHelper(app, dbName);
        for (int i = 0; i < shapes.length; i++) {
            ShapeInfo shape = new ShapeInfo();
            shape.shapeIndex = shapes[i];
            shape.shapeId = i + 1;
            shape.timeStamp = i + 1;
            helper.insert(shape);
        }
    }

    /** Uploads a one-line wave of motor type 4 with its first file, as My waves does. */
    private ResponseData uploadOneLine(WaveInfo wave) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("modelName", wave.name);
        params.put("lineCount", "1");
        params.put("waveId", wave.waveId);
        params.put("madaType", "4");
        ResponseData[] reply = new ResponseData[1];
        new ApiWave(app).waveAdd(Arrays.asList("dbFile1"), Arrays.asList(app.getDatabasePath(wave.getDBName1())),
                params, data -> reply[0] = data);
        JobSupport.waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /**
     * Asks for page 1 with up to 100 waves for this user and one motor type, then casts the reply
     * data to a wave list.
     */
    private List<WaveInfo> serverWaves(int madaType) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("pageNum", 1);
        params.put("pageSize", 100);
        params.put("userId", user.userId);
        params.put("madaType", madaType);
        ResponseData[] reply = new ResponseData[1];
        new ApiWave(app).getWaveList(params, data -> reply[0] = data);
        JobSupport.waitFor(() -> reply[0] != null);
        return (List<WaveInfo>) reply[0].data;
    }

    @Test
    public void manualControlDrivesEachChannelFullSends100AndLeavingStopsTheToy() throws Exception {
        StandInToy toy = JobSupport.connectToy(app, "QCPW");   // two channels: Xi (0x31) + Choucha (0x71)
        ActivityController<WaveActivity> controller = Robolectric.buildActivity(WaveActivity.class).setup();
        WaveActivity activity = controller.get();
        View slider1 = activity.findViewById(R.id.slider_view1);
        View slider2 = activity.findViewById(R.id.slider_view2);
        assertEquals(app.getString(R.string.shunxi_level),
                ((TextView) slider1.findViewById(R.id.slider_tv)).getText().toString());
        assertEquals(app.getString(R.string.paoji_level),
                ((TextView) slider2.findViewById(R.id.slider_tv)).getText().toString());

        // At rest each channel gets 0 once, and never a value below 0.
        idle(500);
        assertEquals(Arrays.asList(0), levels(toy, 0x31));
        assertEquals(Arrays.asList(0), levels(toy, 0x71));

        ViewGroup menu = activity.findViewById(R.id.menu_view);
        toy.frames.clear();
        // Menu child 3 sends 100 to both channels at once; child 0 returns both to 0.
        menu.getChildAt(3).performClick();   // full
        idle(300);
        assertEquals(Arrays.asList(100), levels(toy, 0x31));
        assertEquals(Arrays.asList(100), levels(toy, 0x71));

        toy.frames.clear();
        menu.getChildAt(0).performClick();   // back to the sliders, both at 0
        idle(500);
        assertEquals(Arrays.asList(0), levels(toy, 0x31));
        assertEquals(Arrays.asList(0), levels(toy, 0x71));

        // Each slider pushed to the top of its bar: channel 1 jumps to 100, channel 2 ramps up.
        toy.frames.clear();
        for (View slider : new View[]{slider1, slider2}) {
            // The bar's top margin is the y of the top of the bar, so tapping there asks for the
            // highest level.
            float top = ((RelativeLayout.LayoutParams) slider.findViewById(R.id.slider_bar).getLayoutParams()).topMargin;
            tapAt(slider, slider.getWidth() / 2f, top);
        }
        idle(500);
        assertEquals(Arrays.asList(100), levels(toy, 0x31));
        // Channel 1 jumps straight to 100, while channel 2 reaches 100 through 99.
        assertEquals(Arrays.asList(99, 100), levels(toy, 0x71));

        toy.frames.clear();
        controller.pause().stop().destroy();
        idle(1000);
        // After destroy, frames are still sent, and every level in them is zero, so the toy is
        // left stopped.
        assertFalse(toy.frames.isEmpty());
        assertEquals(Arrays.asList(), nonZero(levels(toy, 0x31)));
        assertEquals(Arrays.asList(), nonZero(levels(toy, 0x71)));
    }

    @Test
    public void heatGoesOnAndOffFromTheSheetAndTheIconFollowsTheToy() throws Exception {
        StandInToy toy = JobSupport.connectToy(app, "PLY1");   // heat-capable
        WaveActivity activity = Robolectric.buildActivity(WaveActivity.class).setup().get();
        ImageView icon = activity.findViewById(R.id.navi_right_image_view);
        assertEquals(R.mipmap.hot_close, shadowOf(icon.getDrawable()).getCreatedFromResId());

        toy.frames.clear();
        chooseHeat(activity, 0);
        // Choosing row 0 sends one 0x80 frame with level 1 and switches the icon to hot_open.
        assertEquals(Arrays.asList(1), levels(toy, 0x80));
        assertEquals(R.mipmap.hot_open, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The toy reports heat off: the icon follows, and "on" is sent again when asked.
        toy.notifyBattery(80, 0);
        idle(100);
        assertEquals(R.mipmap.hot_close, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Off while already off sends no frame, so the list grows only by the 1 and then the 0
        // from the next two choices: [1, 1] and then [1, 1, 0].
        chooseHeat(activity, 1);   // already off: nothing to send
        chooseHeat(activity, 0);
        assertEquals(Arrays.asList(1, 1), levels(toy, 0x80));
        chooseHeat(activity, 1);
        assertEquals(Arrays.asList(1, 1, 0), levels(toy, 0x80));
        assertEquals(R.mipmap.hot_close, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** Drags the shape icon onto the top of the list and lets the drop animation end. */
    private static void drop(View programing, int iconId, int listId) {
        // The layout params' margins and sizes are used as coordinates inside the programming
        // view, so the drop point is the list's horizontal centre, 20 px below its top.
        RelativeLayout.LayoutParams icon = (RelativeLayout.LayoutParams) programing.findViewById(iconId).getLayoutParams();
        RelativeLayout.LayoutParams list = (RelativeLayout.LayoutParams) programing.findViewById(listId).getLayoutParams();
        float x = list.leftMargin + list.width / 2f;
        float y = list.topMargin + 20;
        touch(programing, MotionEvent.ACTION_DOWN, icon.leftMargin + icon.width / 2f, icon.topMargin + icon.height / 2f);
        touch(programing, MotionEvent.ACTION_MOVE, x, y);
        touch(programing, MotionEvent.ACTION_UP, x, y);
        // 300 ms lets the drop animation finish before the next drag or check.
        idle(300);
    }

    @Test
    public void createdWavePlaysLiveIsSavedOnceAtTenPointsAndCancelDeletesItsFiles() throws Exception {
        StandInToy toy = JobSupport.connectToy(app, "QCPW");
        WaveActivity waveActivity = Robolectric.buildActivity(WaveActivity.class).setup().get();
        ((ViewGroup) waveActivity.findViewById(R.id.menu_view)).getChildAt(1).performClick();
        // Menu child 1 asks for a name in a dialog; agreeing starts CreateWaveActivity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Evening");
        dialog.findViewById(R.id.btn_agreed).performClick();
        Intent next = shadowOf(waveActivity).getNextStartedActivity();
        assertEquals(CreateWaveActivity.class.getName(), next.getComponent().getClassName());

        CreateWaveActivity create = Robolectric.buildActivity(CreateWaveActivity.class, next).setup().get();
        idle(300);
        View programing = create.findViewById(R.id.progroming_view);
        View ok = create.findViewById(R.id.ok_btn);
        int[] icons = {R.id.shape1_iv, R.id.shape2_iv, R.id.shape3_iv, R.id.shape4_iv, R.id.shape5_iv};
        toy.frames.clear();
        // The OK button stays without a listener before each of the ten drops, so it is enabled
        // only once the tenth shape is in.
        for (int i = 0; i < 10; i++) {
            assertFalse(ok.hasOnClickListeners());
            drop(programing, icons[i % 5], R.id.list_view1);
        }
        // Each drop is played live; icons shape1 to shape5 give 20 to 100 on channel 1, repeated
        // twice.
        assertEquals(Arrays.asList(20, 40, 60, 80, 100, 20, 40, 60, 80, 100), levels(toy, 0x31));
        ok.performClick();
        // A second tap on OK still leaves exactly one saved wave.
        ok.performClick();
        List<WaveInfo> saved = new WaveDBHelper(app, "wave_table.db").getAllItems(4);
        assertEquals(1, saved.size());
        assertEquals("Evening", saved.get(0).name);
        assertEquals(1, saved.get(0).lineCount);
        assertEquals(10, new ShapeDBHelper(app, saved.get(0).getDBName1()).getAllItems().length);
        assertTrue(app.getDatabasePath(saved.get(0).getDBName1()).exists());

        // The top-right item opens the question screen.
        create.findViewById(R.id.navi_right_item).performClick();
        assertEquals(QuestionActivity.class.getName(),
                shadowOf(create).getNextStartedActivity().getComponent().getClassName());

        // A second wave, cancelled after one shape: its file goes.
        CreateWaveActivity cancelled = Robolectric.buildActivity(CreateWaveActivity.class, next).setup().get();
        idle(100);
        View programing2 = cancelled.findViewById(R.id.progroming_view);
        drop(programing2, R.id.shape2_iv, R.id.list_view2);
        File file = null;
        for (String name : app.databaseList()) {
            if (name.endsWith("_wave2.db")) {
                file = app.getDatabasePath(name);
            }
        }
        assertTrue(file.exists());
        cancelled.findViewById(R.id.cancel_btn).performClick();
        // Cancel deletes that file and finishes, and the first saved wave is untouched.
        assertFalse(file.exists());
        assertTrue(cancelled.isFinishing());
        assertEquals(1, new WaveDBHelper(app, "wave_table.db").getAllItems(4).size());
    }

    private static RecyclerView.ViewHolder cell(MyWaveActivity activity, int position) {
        // 100 ms lets the list lay out after an adapter change; before that the holder can be
        // null.
        idle(100);
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void myWavesUploadsALocalWaveDeletesItAndGetsItBackFromTheServer() throws Exception {
        JobSupport.connectToy(app, "QCPW");
        WaveInfo local = wave("wave-morning", "Morning", 1, 4);
        new WaveDBHelper(app, "wave_table.db").insert(local);
        // Shape indexes 0, 2 and 4 give the wave three points, which the downloaded file must
        // still hold at the end.
        writeShapes(local.getDBName1(), 0, 2, 4);

        MyWaveActivity activity = Robolectric.buildActivity(MyWaveActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        JobSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        View row = cell(activity, 0).itemView;
        assertEquals("Morning", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
        assertEquals(local.createdTime, new WaveDBHelper(app, "wave_table.db").getAllItems(4).get(0).createdTime);

        row.findViewById(R.id.upload_btn).performClick();
        JobSupport.waitFor(() -> app.getString(R.string.submit_success).equals(ShadowToast.getTextOfLatestToast()));
        List<WaveInfo> onServer = serverWaves(4);
        assertEquals(1, onServer.size());
        assertEquals("wave-morning", onServer.get(0).waveId);
        // Uploaded as motor type 4, the wave is listed for type 4 and not for type 5.
        assertTrue(serverWaves(5).isEmpty());

        row.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agreed).performClick();
        idle(100);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(new WaveDBHelper(app, "wave_table.db").getAllItems(4).isEmpty());

        // Opened again without the local copy or its file: the server's wave comes back, and its
        // file is downloaded for the cell.
        File file = app.getDatabasePath(local.getDBName1());
        // With both the local record and its file gone, anything that appears next can only have
        // come from the server.
        assertTrue(file.delete());
        MyWaveActivity again = Robolectric.buildActivity(MyWaveActivity.class).setup().get();
        RecyclerView list2 = again.findViewById(R.id.recycle_view);
        JobSupport.waitFor(() -> list2.getAdapter().getItemCount() == 1);
        JobSupport.waitFor(file::exists);
        assertEquals(Arrays.asList("Morning"),
                Arrays.asList(new WaveDBHelper(app, "wave_table.db").getAllItems(4).get(0).name));
        assertEquals(3, new ShapeDBHelper(app, local.getDBName1()).getAllItems().length);
    }

    @Test
    public void playingWavesDownloadsStepsThroughPointsAndFollowsTheButtons() throws Exception {
        StandInToy toy = JobSupport.connectToy(app, "QCPW");
        // Marks the toy connected by hand, since MainActivity never opens in this test.
        BluetoothControl.getInstance().getCurrentDeviceInfo().isConnected = true;   // as MainActivity marks it
        // B is on the server only; A is local with two channels.
        WaveInfo b = wave("wave-b", "B", 1, 4);
        writeShapes(b.getDBName1(), 4, 1);
        assertEquals(ResponseData.successCode, uploadOneLine(b).code);
        // A has three lines; its first file holds shapes 0, 2 and 4 and its second holds 1 and 3,
        // which play on channels 1 and 2.
        WaveInfo a = wave("wave-a", "A", 3, 4);
        new WaveDBHelper(app, "wave_table.db").insert(a);
        writeShapes(a.getDBName1(), 0, 2, 4);
        writeShapes(a.getDBName2(), 1, 3);

        MyWaveActivity waves = Robolectric.buildActivity(MyWaveActivity.class).setup().get();
        RecyclerView list = waves.findViewById(R.id.recycle_view);
        JobSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        File fileB = app.getDatabasePath(b.getDBName1());
        JobSupport.waitFor(fileB::exists);   // fetched for the cell's thumbnail
        idle(100);
        // The player is opened on B with no local file, so it has to download the file itself
        // before list_view1 shows.
        assertTrue(fileB.delete());          // gone again: the player must fetch it itself
        cell(waves, 0).itemView.findViewById(R.id.card_view).performClick();
        Intent next = shadowOf(waves).getNextStartedActivity();
        assertEquals(PlayWaveActivity.class.getName(), next.getComponent().getClassName());

        toy.frames.clear();
        PlayWaveActivity play = Robolectric.buildActivity(PlayWaveActivity.class, next).setup().get();
        TextView title = play.findViewById(R.id.navi_title);
        TextView sortText = play.findViewById(R.id.sort_tv);
        assertEquals("B", title.getText().toString());
        play.findViewById(R.id.sort_iv).performClick();   // single -> sequence
        // Sort 1 is sequence mode, which makes B's end move on to A.
        assertEquals(1, SettingManager.getInstance().getSort(play));
        assertEquals(app.getString(R.string.mode_shunxu), sortText.getText().toString());
        View list1 = play.findViewById(R.id.list_view1);
        JobSupport.waitFor(() -> list1.getVisibility() == View.VISIBLE);   // downloaded
        assertTrue(fileB.exists());

        // One point each 1250 ms at (index+1)*20 %: B's two, then A's three on channel 1.
        idle(250);
        assertEquals(Arrays.asList(100), nonZero(levels(toy, 0x31)));
        idle(1250);
        assertEquals(Arrays.asList(100, 40), nonZero(levels(toy, 0x31)));
        idle(1250 + 1250 * 2 + 250);
        assertEquals("A", title.getText().toString());
        assertEquals(Arrays.asList(100, 40, 20, 60, 100), nonZero(levels(toy, 0x31)));
        assertEquals(Arrays.asList(40, 80), nonZero(levels(toy, 0x71)));

        // Pause stops the points; play goes on (A is done, so the sequence wraps to B).
        play.findViewById(R.id.play_btn).performClick();
        toy.frames.clear();
        // 3000 ms of pause would cover two points, yet no non-zero level is sent.
        idle(3000);
        assertEquals(Arrays.asList(), nonZero(levels(toy, 0x31)));
        play.findViewById(R.id.play_btn).performClick();
        // Play resumes from the start of the next wave; after A that wraps to B, whose first point
        // is 100.
        idle(300);
        assertEquals("B", title.getText().toString());
        assertEquals(Arrays.asList(100), nonZero(levels(toy, 0x31)));

        play.findViewById(R.id.pre_btn).performClick();
        assertEquals("A", title.getText().toString());
        play.findViewById(R.id.next_btn).performClick();
        assertEquals("B", title.getText().toString());
        // Sort 2 is random mode.
        play.findViewById(R.id.sort_btn).performClick();   // sequence -> random
        assertEquals(2, SettingManager.getInstance().getSort(play));
        assertEquals(app.getString(R.string.mode_suiji), sortText.getText().toString());

        // B was chosen three times, and liked each time; A has no server id.
        JobSupport.waitFor(() -> {
            try {
                return serverWaves(4).get(0).useCount == 3;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void playerWaitsOutAWaveWithoutPointsAndFetchesTheFileOfAWaveWithLineCountZero() throws Exception {
        StandInToy toy = JobSupport.connectToy(app, "QCPW");
        // Z is on the server, listed with line count 0 (a list entry without it reads so), its
        // file not fetched yet; E has a file without points.
        WaveInfo z = wave("wave-z", "Z", 1, 4);
        writeShapes(z.getDBName1(), 4);
        uploadOneLine(z);
        // Only this listed copy gets line count 0; the server's own record is left as uploaded.
        WaveInfo listed = serverWaves(4).get(0);
        listed.lineCount = 0;
        File fileZ = app.getDatabasePath(z.getDBName1());
        assertTrue(fileZ.delete());
        WaveInfo e = wave("wave-e", "E", 1, 4);
        // E's shape database is opened once and left empty, so E has a file with no points.
        new ShapeDBHelper(app, e.getDBName1()).getAllItems();
        SettingManager.getInstance().waveInfos = new ArrayList<>(Arrays.asList(e, listed));
        SettingManager.getInstance().waveIndex = 0;

        toy.frames.clear();
        PlayWaveActivity play = Robolectric.buildActivity(PlayWaveActivity.class).setup().get();   // single mode
        TextView title = play.findViewById(R.id.navi_title);
        // After three point periods, single mode is still on E and has sent no non-zero level, so
        // a wave without points neither plays nor moves on.
        idle(1250 * 3);
        assertEquals("E", title.getText().toString());
        assertEquals(Arrays.asList(), nonZero(levels(toy, 0x31)));

        play.findViewById(R.id.next_btn).performClick();
        assertEquals("Z", title.getText().toString());
        View list1 = play.findViewById(R.id.list_view1);
        JobSupport.waitFor(() -> list1.getVisibility() == View.VISIBLE);   // downloaded
        // Z is downloaded even though its listed line count is 0, and its shape 4 then plays at
        // 100.
        assertTrue(fileZ.exists());
        idle(250);
        assertEquals(Arrays.asList(100), nonZero(levels(toy, 0x31)));
    }

    @Test
    public void aDelayedStartToyPlaysTheNextWaveAfterThePlayerWasLeftAndReturnedTo() throws Exception {
        StandInToy toy = JobSupport.connectToy(app, "GS23");   // shake and choucha: starts after 1 s
        WaveInfo a = wave("wave-a", "A", 1, 6);
        writeShapes(a.getDBName1(), 4);
        // The same wave twice, so next has a wave to move to.
        SettingManager.getInstance().waveInfos = new ArrayList<>(Arrays.asList(a, a));
        SettingManager.getInstance().waveIndex = 0;
        ActivityController<PlayWaveActivity> controller = Robolectric.buildActivity(PlayWaveActivity.class).setup();
        controller.pause().stop();
        // The player sits stopped for 1500 ms before it is restarted and resumed.
        idle(1500);
        controller.restart().resume();
        toy.frames.clear();
        controller.get().findViewById(R.id.next_btn).performClick();
        // 1500 ms covers this toy's one-second start delay before the first point of the next
        // wave.
        idle(1500);
        assertEquals(Arrays.asList(100), nonZero(levels(toy, 0x31)));
    }

    @Test
    public void waveCellSpinnersStopWhenTheFileCannotBeFetched() throws Exception {
        Activity activity = Robolectric.buildActivity(MyWaveActivity.class).setup().get();
        ViewGroup parent = activity.findViewById(R.id.recycle_view);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Waves whose files are gone from the server.
        WaveInfo one = wave("wave-gone", "Gone", 1, 4);
        WaveInfo two = wave("wave-gone", "Gone", 3, 4);
        // Every file URL points at a path the stub server does not hold, so each download fails.
        one.dbFileUrl1 = two.dbFileUrl1 = two.dbFileUrl2 = server.baseUrl() + "/files/wave-gone_wave1.db";
        // The four holders are built directly from inflated cells, without an adapter; the
        // one-line wave goes to the cell1 layouts and the three-line wave to the cell2 layouts.
        HomeWaveViewHolder1 home1 = new HomeWaveViewHolder1(inflater.inflate(R.layout.cell_home_wave1, parent, false));
        HomeWaveViewHolder2 home2 = new HomeWaveViewHolder2(inflater.inflate(R.layout.cell_home_wave2, parent, false));
        MyWaveViewHolder1 my1 = new MyWaveViewHolder1(inflater.inflate(R.layout.cell_my_wave1, parent, false));
        MyWaveViewHolder2 my2 = new MyWaveViewHolder2(inflater.inflate(R.layout.cell_my_wave2, parent, false));
        home1.setWaveInfo(one);
        home2.setWaveInfo(two);
        my1.setWaveInfo(one);
        my2.setWaveInfo(two);

        for (RecyclerView.ViewHolder cell : new RecyclerView.ViewHolder[]{home1, home2, my1, my2}) {
            View spinner = cell.itemView.findViewById(R.id.loading_view);
            // Each spinner must turn INVISIBLE once its download fails.
            JobSupport.waitFor(() -> spinner.getVisibility() == View.INVISIBLE);
        }
    }

    @Test
    public void sharingALinkOpensTheReceiverPageWhoseBridgeDrivesTheToy() throws Exception {
        StandInToy toy = JobSupport.connectToy(app, "QCPW");
        WaveActivity activity = Robolectric.buildActivity(WaveActivity.class).setup().get();

        activity.findViewById(R.id.share_btn).performClick();
        JobSupport.waitFor(() -> !find(decor(activity), SharePannelView.class).isEmpty());
        // Sharing needs the user's yunxinUserId, which is set by the time the panel shows.
        assertEquals("yx" + user.userId, AccountManager.getInstance().getUserInfo(app).yunxinUserId);
        decor(activity).findViewById(R.id.menu_btn_other).performClick();
        idle(1000);
        // getNextStartedActivity returns the most recently started activity first, so the chooser
        // comes before the receiver page.
        Intent chooser = shadowOf(activity).getNextStartedActivity();   // the latest first
        Intent receiver = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReceiverWebActivity.class.getName(), receiver.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/receiver/index.html", receiver.getStringExtra("webUrl"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared link carries the account, two motors, motor type 4 and a timestamp.
        assertTrue(link, link.contains("?account=yx" + user.userId + "&madaCount=2&madaType=4&timeStamp="));

        // WeChat is not installed: only the receiver page opens.
        activity.findViewById(R.id.share_btn).performClick();
        JobSupport.waitFor(() -> !find(decor(activity), SharePannelView.class).isEmpty());
        decor(activity).findViewById(R.id.menu_btn_wechat).performClick();
        idle(1000);
        assertEquals(ReceiverWebActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ReceiverWebActivity page = Robolectric.buildActivity(ReceiverWebActivity.class, receiver).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals(server.baseUrl() + "/receiver/index.html", shadowOf(web).getLastLoadedUrl());
        // The page's JavaScript interface named Android is the activity itself, so its methods are
        // called directly.
        ReceiverWebActivity bridge = (ReceiverWebActivity) shadowOf(web).getJavascriptInterface("Android");
        toy.frames.clear();
        // Slider fractions map to levels ×100, so 0.5 gives 50 on channel 1 and 0.25 gives 25 on
        // channel 2; shape items 4 and 1 then give 100 and 40.
        bridge.updateSliderInfo("{\"flowProgress\":0.5,\"aixinProgress\":0.25}");
        idle(200);
        bridge.updateShapeInfo("{\"item1\":4,\"item2\":1}");
        idle(200);
        assertEquals(Arrays.asList(50, 100), levels(toy, 0x31));
        assertEquals(Arrays.asList(25, 40), levels(toy, 0x71));
        // After isPlaying false, channel 1 gets no new non-zero level and channel 2's last level
        // is 0.
        bridge.updateIsPlaying("{\"isPlaying\":false}");
        idle(500);
        assertEquals(Arrays.asList(50, 100), nonZero(levels(toy, 0x31)));
        assertEquals(0, (int) levels(toy, 0x71).get(levels(toy, 0x71).size() - 1));
        bridge.webViewQuit("{}");
        // 2100 ms covers the delay before the page shows the remote-end toast and finishes.
        idle(2100);
        assertEquals(app.getString(R.string.remote_end_control), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void theSharePanelTakesOneChoiceAndShowsAgainOnceClosed() throws Exception {
        JobSupport.connectToy(app, "QCPW");
        WaveActivity activity = Robolectric.buildActivity(WaveActivity.class).setup().get();
        activity.findViewById(R.id.share_btn).performClick();
        JobSupport.waitFor(() -> !find(decor(activity), SharePannelView.class).isEmpty());
        SharePannelView panel = find(decor(activity), SharePannelView.class).get(0);
        // The first 1000 ms let the panel's open animation finish before either tap.
        idle(1000);

        // A second tap while the panel closes: the link is shared once.
        panel.findViewById(R.id.menu_btn_other).performClick();
        // The second tap lands while the panel is closing; the checks that follow find exactly one
        // chooser and one receiver page.
        panel.findViewById(R.id.menu_btn_other).performClick();
        idle(1000);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(ReceiverWebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The same panel shown again pops in over its dimmed background.
        panel.show();
        idle(1000);
        assertEquals(1f, panel.findViewById(R.id.container_view).getScaleX(), 0.01f);
        assertEquals(0.65f, panel.getChildAt(0).getAlpha(), 0.01f);
    }

    @Test
    public void theHeatSheetKeepsTheFirstRowTapped() throws Exception {
        StandInToy toy = JobSupport.connectToy(app, "PLY1");
        WaveActivity activity = Robolectric.buildActivity(WaveActivity.class).setup().get();
        toy.frames.clear();
        activity.findViewById(R.id.navi_right_item).performClick();
        idle(100);
        List<ActionSheetCell> rows = find(decor(activity), ActionSheetCell.class);
        tapAt(rows.get(0), rows.get(0).getWidth() / 2f, rows.get(0).getHeight() / 2f);
        // Row 1 is tapped before the sheet has closed; only row 0's choice is kept, so a single
        // 0x80 frame with level 1 is sent.
        tapAt(rows.get(1), rows.get(1).getWidth() / 2f, rows.get(1).getHeight() / 2f);
        idle(1000);
        assertEquals(Arrays.asList(1), levels(toy, 0x80));
        // After 1000 ms the sheet's rows are gone from the window.
        assertTrue(find(decor(activity), ActionSheetCell.class).isEmpty());
    }
}
