/*
 * Static helpers that read layout switches, sizes and theme attributes through a Context's
 * resources and theme, for screens that colour toolbars, grids and indicators. getThemeColor lays
 * a style over the context's theme and then goes through resolveColor, which turns either a colour
 * resource or a literal colour into an ARGB int. The class holds no state, and every result is
 * read fresh from the Context passed in.
 */
package com.lantavel.katyperry;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the app's theme settings from its resources.
 */
public final class ThemeUtils {
    /**
     * Private so the class is never instantiated; every member is static.
     */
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

    /** The resource id that the theme attribute attr holds, such as a style; 0 when unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so resourceId names the final resource rather than an
        // attribute that points at it.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary colour under the theme style themeResId, laid over the context's theme, so a
     * style without its own colorPrimary gives the context's.
     */
    public static int getThemeColor(Context context, int themeResId) {
        // The wrapper only adds the style on top, so attribute lookup falls back to the base
        // theme; when neither defines colorPrimary, resolveColor gives -1.
        return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /** The controls' accent for a toolbar colour: the colour itself, as the sibling screens use it. */
    public static int getAccentColor(int color) {
        return color;
    }

    /**
     * The tint of an indicator that is off: the accent at half its opacity, so it shows fainter
     * than the accent of one that is on, whatever the toolbar's primary colour.
     */
    public static int getIconColor(int primary, int accent) {
        // Integer division halves the alpha: an opaque accent 0xFF2196F3 gives alpha 255 / 2 =
        // 127, that is 0x7F2196F3, with red, green and blue kept.
        return Color.argb(Color.alpha(accent) / 2, Color.red(accent), Color.green(accent),
                Color.blue(accent));
    }

    /** The colour that the theme attribute attr holds; -1, the screens' "no colour", when unset. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // An attribute that no theme in the chain defines ends here.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // A nonzero resourceId means the attribute names a colour resource, which is looked up;
        // otherwise data already holds the literal ARGB value from the theme.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
