/*
 * Callback given to an info task for one AudioItem. When the tags arrive, it copies the item's
 * title and description and the result's artist, album and year into the Audio552633 screen's
 * track fields, refreshes the views and shows dialog 2.
 */
package com.lantavel.katyperry;

final class Audio552633FileInfoHandler implements InfoLoadTask.InfoHandler {

    /**
     * Both references are fixed when the handler is made, so a result always goes to the item it
     * was requested for, even if another item is picked later.
     */
    final Audio552633 activity;
    final AudioItem item;

    Audio552633FileInfoHandler(Audio552633 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult trackinfo) {
        // Dialog 3 is dropped before dialog 2 is shown. All track fields are reset, so nothing
        // from the previous track remains.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackTitle = this.item.title;
        if (trackinfo != null) {
            this.activity.trackArtist = trackinfo.artist;
            this.activity.trackAlbum = trackinfo.album;
            this.activity.trackYear = trackinfo.year;
        } else {
            // Without metadata, artist, album and year are shown empty instead of null.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // Shoutcast is blanked on both paths; this handler never fills it from the result.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // Views are refreshed from these fields before the dialog is prepared and shown.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
