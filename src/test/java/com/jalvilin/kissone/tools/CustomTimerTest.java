/*
 * Drives CustomTimer on Robolectric's paused main looper, advancing fake time in milliseconds. A
 * repeating 100 ms timer must tick once per interval, a doubled start must not double the ticks,
 * stop must halt it, and a restart resumes it. A one-shot 3000 ms timer ticks once and can be
 * restarted from its own callback.
 */
package com.jalvilin.kissone.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomTimerTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aRepeatingTimerTicksEveryIntervalOnceScheduledAndRestartsAfterStop() {
        List<CustomTimer> ticks = new ArrayList<>();
        CustomTimer timer = new CustomTimer(100, true);
        timer.callBack = ticks::add;

        timer.startTimer(true);
        // A second start before the first tick: at 300 ms there are only three ticks, so it did
        // not add a second schedule.
        timer.startTimer(true);
        // Nothing at 99 ms and the first tick at 100 ms, so a tick comes after a full interval and
        // not at start.
        idle(99);
        assertEquals(0, ticks.size());
        idle(1);
        assertEquals(1, ticks.size());
        // The callback receives the timer itself.
        assertEquals(timer, ticks.get(0));
        idle(200);
        assertEquals(3, ticks.size());

        timer.stopTimer();
        idle(500);
        assertEquals(3, ticks.size());

        // After the restart, the next tick again takes a full 100 ms.
        timer.startTimer(true);
        idle(100);
        assertEquals(4, ticks.size());
    }

    @Test
    public void aOneShotTimerTicksOnceAndCanBeRearmedFromItsOwnCallback() {
        int[] ticks = {0};
        CustomTimer timer = new CustomTimer(3000, false);
        // The callback restarts the timer only while fewer than 3 ticks have been counted, so
        // ticks fall at 3000, 6000 and 9000 ms and then stop.
        timer.callBack = t -> {
            ticks[0]++;
            if (ticks[0] < 3) {
                t.startTimer(true);
            }
        };

        timer.startTimer(true);
        idle(3000);
        assertEquals(1, ticks[0]);
        idle(6000);
        assertEquals(3, ticks[0]);
        // Ten more seconds add nothing once the callback stops restarting the timer.
        idle(10000);
        assertEquals(3, ticks[0]);
    }
}
