package com.lantavel.katyperry;

import android.widget.Toast;

final class Audio552635$19 implements Runnable {
  final Audio552635 outer;

  Audio552635$19(Audio552635 arg) {
    outer = arg;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast instead of opening dialog 2.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
