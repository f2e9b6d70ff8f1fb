package com.jalvilin.kissone.tools;

/**
 * Timer whose ticks run on the main thread. The first tick comes one interval after startTimer.
 * A repeating timer then ticks every interval until stopTimer; a one-shot timer ticks once and
 * can be started again, also from inside its own callback.
 */
public class CustomTimer {

    public interface CustomTimerCallBack {
        void timerCallback(CustomTimer timer);
    }

    public CustomTimerCallBack callBack;

    private final int interval;
    private final boolean repeats;
    private volatile boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // The next tick is queued before the callback, so a callback that stops or restarts
            // the timer replaces it.
            if (repeats) {
                MainHandler.getInstance().postDelayed(this, interval);
            } else {
                running = false;
            }
            if (callBack != null) {
                callBack.timerCallback(CustomTimer.this);
            }
        }
    };

    public CustomTimer(int interval, boolean repeats) {
        this.interval = interval;
        this.repeats = repeats;
    }

    /**
     * restart true counts the interval again from now when the timer is already running; false
     * leaves a running timer as it is. The timer is never scheduled twice.
     */
    public void startTimer(boolean restart) {
        if (running && !restart) {
            return;
        }
        MainHandler.getInstance().removeCallbacks(tick);
        running = true;
        MainHandler.getInstance().postDelayed(tick, interval);
    }

    public void stopTimer() {
        running = false;
        MainHandler.getInstance().removeCallbacks(tick);
    }
}
