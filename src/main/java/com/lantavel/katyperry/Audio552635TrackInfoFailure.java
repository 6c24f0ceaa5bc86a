/*
 * Runnable that ends a failed fetch on the Audio552635 screen: it removes DIALOG_GET_TRACK_INFO
 * and shows a long toast, leaving every track field as it was.
 */
package com.lantavel.katyperry;

import android.widget.Toast;

final class Audio552635TrackInfoFailure implements Runnable {
  final Audio552635 outer;

  Audio552635TrackInfoFailure(Audio552635 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast instead of opening dialog 2.
    outer.removeDialog(Audio552635.DIALOG_GET_TRACK_INFO);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
