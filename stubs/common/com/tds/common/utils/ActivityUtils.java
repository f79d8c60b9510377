package com.tds.common.utils;

import android.app.Activity;

/** Stand-in for the common library's activity checks. */
public class ActivityUtils {
    public static boolean isActivityNotAlive(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
