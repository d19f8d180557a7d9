package com.misatro.android.vpn.proxy.util.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities, added in onCreate and removed in onDestroy (main thread only).
 */
public class ActivityStack {
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every open activity but the given one.
     */
    public static void removeAllExcept(Activity activity) {
        for (Activity a : new ArrayList<>(activities)) {
            if (a != activity) a.finish();
        }
    }
}
