package com.jalvilin.kissone.tools;

import android.content.Context;

/**
 * The application context, and the current context: the Application at start, then the activity
 * last resumed.
 */
public class ContextVal {
    private static Context context;
    private static Context appContext;

    public static void setContext(Context context) {
        ContextVal.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static void setAppContext(Context appContext) {
        ContextVal.appContext = appContext;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
