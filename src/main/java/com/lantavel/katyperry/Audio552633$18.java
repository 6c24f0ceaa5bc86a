package com.lantavel.katyperry;

final class Audio552633$18 implements Runnable {

    final Audio552633 this$0;
    final AudioItem val$item;

    Audio552633$18(Audio552633 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback without metadata: only title and description are filled, and artist, album,
        // year and Shoutcast stay empty. Here the dialog is prepared before the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
