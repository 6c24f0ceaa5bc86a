/*
 * Static helpers that resolve the app's name from a string resource; the private constructor keeps
 * the class from being instantiated.
 */
package com.lantavel.katyperry;

import android.content.Context;

/**
 * App-wide values the screens fall back on.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The screens keep this in their "defaultColor" field only to hand it to getAppName, so it is
     * the string resource of the app's name (a sibling screen calls the same thing
     * getAppNameRes).
     */
    public static int getDefaultColor(Context context) {
        return R.string.app_name;
    }

    /** The app's name, read from the string resource nameRes. */
    public static String getAppName(Context context, int nameRes) {
        // Context.getString throws Resources.NotFoundException when nameRes is not a string
        // resource.
        return context.getString(nameRes);
    }
}
