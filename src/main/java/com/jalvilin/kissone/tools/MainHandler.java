package com.jalvilin.kissone.tools;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler on the main looper, shared by the whole app. It can be fetched from any thread
 * (GATT callbacks, JavaScript bridges, download callbacks) to run work on the UI thread.
 */
public class MainHandler extends Handler {
    private static volatile MainHandler singleton;

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        if (singleton == null) {
            synchronized (MainHandler.class) {
                if (singleton == null) {
                    singleton = new MainHandler();
                }
            }
        }
        return singleton;
    }
}
