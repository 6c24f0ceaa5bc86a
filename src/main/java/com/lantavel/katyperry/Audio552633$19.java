package com.lantavel.katyperry;

import android.widget.Toast;

final class Audio552633$19 implements Runnable {

    final Audio552633 this$0;

    Audio552633$19(Audio552633 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        // Drops dialog 3 and tells the user, instead of showing track info.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
