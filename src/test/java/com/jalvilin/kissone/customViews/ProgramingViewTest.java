/*
 * Tests the dragging of wave shapes in the programming view for a two-channel toy that is set as
 * current on the BluetoothControl singleton. Each test lays the view out more than once, because
 * margins computed in one pass take effect only in the next. It then dispatches raw touch events
 * to the view: a down at a menu icon's centre, a move, and an up at the drop point. Drops are
 * checked through the per-list shape databases, found by file name suffix. The second test also
 * drags a placed shape within its list and saves the wave after the toy has been cleared.
 */
package com.jalvilin.kissone.customViews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.customViews.ProgramingView;
import com.jalvilin.kissone.dbHelper.ShapeDBHelper;
import com.jalvilin.kissone.dbHelper.WaveDBHelper;
import com.jalvilin.kissone.enums.MadaType;
import com.jalvilin.kissone.tools.ContextVal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgramingViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BTDeviceInfo device = new BTDeviceInfo();
    private ProgramingView view;

    /** A two-channel toy is current and a view makes the wave "wave" for it. */
    @Before
    public void openViewForAToy() {
        ContextVal.setAppContext(app);   // as KOApplication.onCreate does
        device.madaCount = 2;
        // The wave table is queried later by this same madaType value.
        device.madaType = MadaType.MadaType_XiAndShake.getCode();
        BluetoothControl.getInstance().setCurrentDeviceInfo(device);
        view = new ProgramingView(app);
        view.setWaveName("wave");
    }

    @After
    public void forgetDevice() {
        // The singleton outlives the test, so the device set in openViewForAToy is cleared here.
        BluetoothControl.getInstance().setCurrentDeviceInfo(null);
    }

    /**
     * Coordinates are in the receiving view's own frame, and the event uses the current uptime as
     * both its down and event time.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Drags the menu shape at index from its icon and drops it at (x, y). */
    private static void drag(ProgramingView view, int iconId, float x, float y) {
        // The down lands at the icon's centre, worked out from its margins, so those margins must
        // already have been applied by an earlier layout pass.
        View icon = view.findViewById(iconId);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        touch(view, MotionEvent.ACTION_DOWN, lp.leftMargin + lp.width / 2f, lp.topMargin + lp.height / 2f);
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** One measure and layout pass, a pixel narrower each time so that the view lays out again. */
    private void layOut(int pass) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080 - pass, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080 - pass, 1920);
    }

    private static float[] middleOf(View list) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) list.getLayoutParams();
        // The horizontal middle of the list and 20 px below its top, so the drop falls inside the
        // list near its upper edge.
        return new float[]{lp.leftMargin + lp.width / 2f, lp.topMargin + 20};
    }

    /**
     * Uses the first database whose file name ends with the suffix; with no match it returns an
     * empty array, so the assertions fail instead of throwing.
     */
    private static int[] savedShapes(Application app, String suffix) {
        for (String name : app.databaseList()) {
            if (name.endsWith(suffix)) {
                return new ShapeDBHelper(app, name).getAllItems();
            }
        }
        return new int[0];
    }

    @Test
    public void aShapeDroppedOnAListIsSavedToThatListsDatabaseAndADropElsewhereSavesNothing() {
        for (int i = 0; i < 2; i++) {
            // The second pass applies the margins the first one computed.
            layOut(i);
        }

        float[] list1 = middleOf(view.findViewById(R.id.list_view1));
        float[] list2 = middleOf(view.findViewById(R.id.list_view2));
        drag(view, R.id.shape3_iv, list1[0], list1[1]);
        drag(view, R.id.shape1_iv, list2[0], list2[1]);
        // (2, 1900) is near the bottom-left corner of the 1920-high view, outside both lists; each
        // list expects exactly one entry, so this drop must save nothing.
        drag(view, R.id.shape5_iv, 2, 1900);

        // shape3 dropped on list 1 is stored as 2, and shape1 dropped on list 2 is stored as 0.
        assertArrayEquals(new int[]{2}, savedShapes(app, "_wave1.db"));
        assertArrayEquals(new int[]{0}, savedShapes(app, "_wave2.db"));
    }

    @Test
    public void aShapeDraggedOutAndBackThenReleasedSlidesBackAndAWaveSavedAfterTheToyLeftIsKept() {
        for (int i = 0; i < 3; i++) {
            // A shape is dropped once the margins are in place; the last pass lays it out.
            layOut(i);
            // The drop follows pass 1, then 300 ms let the posted work run, and pass 2 lays out
            // the list with its new item.
            if (i == 1) {
                float[] list1 = middleOf(view.findViewById(R.id.list_view1));
                drag(view, R.id.shape3_iv, list1[0], list1[1]);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
        }

        // The shape sits in the list's last slot: drag it sideways, back near its start, let go.
        RecyclerView slots = view.findViewById(R.id.list_view1).findViewById(R.id.recycle_view);
        // findViewHolderForAdapterPosition finds only a laid-out position, which the last layout
        // pass provides for slot 7.
        View cell = slots.findViewHolderForAdapterPosition(7).itemView;
        View image = cell.findViewById(R.id.image_view);
        float x = cell.getWidth() / 2f;
        float y = cell.getHeight() / 2f;
        touch(cell, MotionEvent.ACTION_DOWN, x, y);
        touch(cell, MotionEvent.ACTION_MOVE, x + 100, y);
        // After a 100 px sideways move, the image follows the finger to within 1 px.
        assertEquals(100f, image.getTranslationX(), 1f);
        touch(cell, MotionEvent.ACTION_MOVE, x + 2, y);
        touch(cell, MotionEvent.ACTION_UP, x + 2, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Released 2 px from where it started, the image returns to a translation of exactly 0
        // after 300 ms.
        assertEquals(0f, image.getTranslationX(), 0f);

        // The toy drops out before OK: the wave is still stored for it.
        BluetoothControl.getInstance().setCurrentDeviceInfo(null);
        // With no current device, saveDB must still store the wave, and exactly one row must be
        // found under the madaType captured in openViewForAToy.
        view.saveDB();
        assertEquals(1, new WaveDBHelper(app, "wave_table.db").getAllItems(device.madaType).size());
    }
}
