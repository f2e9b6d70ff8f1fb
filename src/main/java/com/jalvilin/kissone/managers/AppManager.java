package com.jalvilin.kissone.managers;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Stack of the app's live activities, bottom first. KOApplication adds each created activity and
 * removes each destroyed one.
 */
public class AppManager {
    private static volatile AppManager singleton;
    private final Stack<Activity> activityStack = new Stack<>();

    public static AppManager getAppManager() {
        if (singleton == null) {
            synchronized (AppManager.class) {
                if (singleton == null) {
                    singleton = new AppManager();
                }
            }
        }
        return singleton;
    }

    /**
     * An activity already on the stack is not added again.
     */
    public void addActivity(Activity activity) {
        if (!activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * The top of the stack, or null when it is empty.
     */
    public Activity currentActivity() {
        if (activityStack.isEmpty()) {
            return null;
        }
        return activityStack.lastElement();
    }

    /**
     * Finishes and drops every activity but the given one.
     */
    public void finishAllActivityExceptActivity(Activity activity) {
        List<Activity> others = new ArrayList<>(activityStack);
        others.remove(activity);
        for (Activity other : others) {
            other.finish();
            activityStack.remove(other);
        }
    }

    /**
     * Position from the bottom of the first activity of that class, or -1.
     */
    public int getIndexOfActivity(Class<?> cls) {
        for (int i = 0; i < activityStack.size(); i++) {
            if (activityStack.get(i).getClass() == cls) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The live stack itself.
     */
    public Stack<Activity> getAllActivity() {
        return activityStack;
    }
}
