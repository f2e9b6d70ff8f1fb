/*
 * Takes the login code button through one full cycle with real touch events. A tap reaches the
 * listener, and didGetCode starts a countdown shown as the sending text plus the seconds left.
 * Taps are ignored while it counts, and after sixty seconds the title switches to the resend text
 * and taps count again. Main-looper time is advanced in whole seconds to step the countdown.
 */
package com.jalvilin.kissone.customViews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.customViews.LoginCodeInputView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginCodeInputViewTest {

    private static void idleSeconds(long s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    /**
     * Down and up at the same point with the same timestamp, so the view sees a tap and not a
     * drag.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void theCodeButtonCountsDownSixtySecondsThenOffersAResend() {
        Application app = RuntimeEnvironment.getApplication();
        LoginCodeInputView view = new LoginCodeInputView(app);
        // Gives the view a real 800 by 200 size, so its children have bounds and a touch at (5, 5)
        // can reach the button.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 200);
        // A one-element array lets the lambda change the count.
        int[] clicks = {0};
        view.listener = () -> clicks[0]++;
        View button = view.findViewById(R.id.code_btn);
        TextView title = button.findViewById(R.id.text_view);
        String sending = app.getString(R.string.sending);

        tap(button);
        assertEquals(1, clicks[0]);

        view.didGetCode();
        // The countdown shows 60 as soon as it starts, before any time passes.
        assertEquals(sending + "(60)", title.getText().toString());
        tap(button);
        assertEquals("a counting button ignores taps", 1, clicks[0]);

        // Trace: 1 s gives 59, 58 s more give 1, and one more second gives the resend text, so the
        // countdown is exactly sixty ticks.
        idleSeconds(1);
        assertEquals(sending + "(59)", title.getText().toString());
        idleSeconds(58);
        assertEquals(sending + "(1)", title.getText().toString());
        idleSeconds(1);
        assertEquals(app.getString(R.string.resend_code), title.getText().toString());
        tap(button);
        assertEquals(2, clicks[0]);

        // Five more seconds change nothing, so the countdown does not restart or go below zero.
        idleSeconds(5);
        assertEquals("the countdown stopped", app.getString(R.string.resend_code), title.getText().toString());
    }
}
