/*
 * Runnable that ends a failed fetch on the Audio552636 screen; it touches no track field and only
 * removes DIALOG_PROGRESS and shows a long toast.
 */
package com.lantavel.katyperry;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio552636TrackInfoFailure implements Runnable {
    
    final Audio552636 outer;
    
    Audio552636TrackInfoFailure(final Audio552636 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(Audio552636.DIALOG_PROGRESS);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
