/*
 * Sets up process-wide state at startup and follows every activity's lifecycle to tell when the
 * whole app goes to the background and when it comes back. A counter rises in onActivityStarted
 * and falls in onActivityStopped. When the counter reaches zero the app counts as backgrounded,
 * and the next start brings it back. Each change sends a local broadcast with the
 * "kAppInOutNotification" action and an "isEnterBackground" flag. AppManager is told of each
 * activity's creation and destruction.
 */
package com.jalvilin.kissone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvilin.kissone.managers.AppManager;
import com.jalvilin.kissone.tools.ContextVal;

public class KOApplication extends Application {

    /**
     * Counts activities that are between onStart and onStop. Moving between two activities goes 1
     * to 2 (the new one starts) and then back to 1 (the old one stops), so an in-app switch never
     * reaches zero.
     */
    private int appCount = 0;
    /**
     * Set when the count falls to zero and cleared by the next start, so back2App fires once per
     * return and not on every activity start.
     */
    private boolean isRunInBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("application","application");
        // Forces the light theme whatever the system dark-mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        this.initBackgroundCallBack();
        // Both ContextVal slots start as the application; onActivityResumed later replaces the
        // first with the current activity.
        ContextVal.setContext(this);
        ContextVal.setAppContext(this);
    }

    private void initBackgroundCallBack() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AppManager.getAppManager().addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                appCount++;
                if (isRunInBackground) {
                    back2App(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only WSBaseActivity subclasses become the current context. Any other activity
                // leaves the previous context in place.
                if (isMyAppActivity(activity)) {
                    ContextVal.setContext(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                appCount--;
                if (appCount == 0) {
                    leaveApp(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                AppManager.getAppManager().removeActivity(activity);
            }
        });
    }

    private void back2App(Activity activity) {
        isRunInBackground = false;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent intent = new Intent("kAppInOutNotification");
        intent.putExtra("isEnterBackground", false);
        localBroadcastManager.sendBroadcast(intent);
        Log.d("app", "back2App");
    }

    private void leaveApp(Activity activity) {
        isRunInBackground = true;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent intent = new Intent("kAppInOutNotification");
        intent.putExtra("isEnterBackground", true);
        localBroadcastManager.sendBroadcast(intent);
        Log.d("app", "leaveApp");
    }

    private boolean isMyAppActivity(Activity activity) {
        if (activity instanceof WSBaseActivity) {
            return true;
        }
        return false;
    }

    private void setupBugly() {

    }
}
