package com.lantavel.katyperry;

final class Audio552633$17 implements InfoLoadTask.InfoHandler {

    final Audio552633 this$0;
    final AudioItem val$item;

    Audio552633$17(Audio552633 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
    }

    @Override
    public final void onComplete(DownloadResult trackinfo) {
        // Dialog 3 is dropped before dialog 2 is shown. All track fields are reset, so nothing
        // from the previous track remains.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackTitle = this.val$item.title;
        if (trackinfo != null) {
            this.this$0.trackArtist = trackinfo.artist;
            this.this$0.trackAlbum = trackinfo.album;
            this.this$0.trackYear = trackinfo.year;
        } else {
            // Without metadata, artist, album and year are shown empty instead of null.
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // Views are refreshed from these fields before the dialog is prepared and shown.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
