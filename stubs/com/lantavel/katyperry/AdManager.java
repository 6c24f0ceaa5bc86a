/*
 * Stand-in for the app's ad service, which is not part of this project: it loads no ad and
 * leaves the screens' ad layouts empty.
 */
package com.lantavel.katyperry;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would show an ad in adLayout; the stand-in shows none. */
    public static void loadAd(Context context, LinearLayout adLayout) {
    }

    /** Would load a fresh ad; the stand-in has none. */
    public static void refresh() {
    }
}
