package com.lantavel.katyperry;

final class Audio552633$16 implements InfoLoadTask.InfoHandler {

    final Audio552633 this$0;
    final AudioItem val$item;

    Audio552633$16(Audio552633 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult) {
        // Shows the result for the item captured when this listener was made.
        this.this$0.showTrackInfo(this.val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Keep the message only for the codes -3 and -1
        if (i == -3 || i == -1) {
            // Other codes leave the previously stored message in place.
            this.this$0.lastBadHtml = s;
        }
    }
}
