/*
 * Runnable that ends a failed track-info fetch on the Audio552633 screen by closing dialog 3 and
 * showing a long toast; no track field is touched.
 */
package com.lantavel.katyperry;

import android.widget.Toast;

final class Audio552633TrackInfoFailure implements Runnable {

    final Audio552633 activity;

    Audio552633TrackInfoFailure(Audio552633 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Drops dialog 3 and tells the user, instead of showing track info.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
