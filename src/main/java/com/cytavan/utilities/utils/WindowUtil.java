package com.cytavan.utilities.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Window measures of an activity.
 */
public class WindowUtil {
    private WindowUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Width of the activity's display in pixels.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
