/*
 * Exercises the AppManager activity stack with activities that Robolectric builds but does not
 * start. Adding the same activity twice keeps one entry, the last one added is current, lookup by
 * class gives a stack index or -1, and finishing all but one activity calls finish on the rest and
 * leaves only that one. The shared stack is cleared at the start and the end, because the
 * singleton outlives the test.
 */
package com.jalvilin.kissone.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppManagerTest {

    /**
     * A separate class, so lookup by class can pick out one activity while the other two are plain
     * Activity.
     */
    public static class OtherActivity extends Activity {
    }

    @Test
    public void theStackKeepsEachActivityOnceFindsItByClassAndFinishesAllButOne() {
        AppManager manager = AppManager.getAppManager();
        manager.getAllActivity().clear();
        Activity main = Robolectric.buildActivity(Activity.class).get();
        Activity other = Robolectric.buildActivity(OtherActivity.class).get();
        Activity top = Robolectric.buildActivity(Activity.class).get();

        manager.addActivity(main);
        manager.addActivity(other);
        // Re-adding main neither duplicates it nor moves it: four adds leave three entries in the
        // order main, other, top, which is why OtherActivity is at index 1.
        manager.addActivity(main);
        manager.addActivity(top);
        assertEquals(3, manager.getAllActivity().size());
        assertSame(top, manager.currentActivity());
        assertEquals(1, manager.getIndexOfActivity(OtherActivity.class));
        // A class with no activity on the stack gives -1.
        assertEquals(-1, manager.getIndexOfActivity(Application.class));

        manager.finishAllActivityExceptActivity(main);
        assertTrue(other.isFinishing());
        assertTrue(top.isFinishing());
        assertFalse(main.isFinishing());
        assertSame(main, manager.currentActivity());
        assertEquals(1, manager.getAllActivity().size());
        manager.getAllActivity().clear();
    }
}
