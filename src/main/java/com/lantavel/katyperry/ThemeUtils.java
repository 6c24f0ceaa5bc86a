package com.lantavel.katyperry;

import android.content.Context;

/**
 * Reads the app's theme settings from its resources.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Whether grid lists adapt their column count to their width. */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The width in pixels that a grid's columns together aim for. */
    public static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
