/*
 * Runnable for when an item's tags cannot be read on the Audio552633 screen. It drops dialog 3,
 * clears the pending state through resetTrackInfo and opens dialog 2 with the item's own title and
 * description.
 */
package com.lantavel.katyperry;

final class Audio552633ItemInfoFallback implements Runnable {

    final Audio552633 activity;
    final AudioItem item;

    Audio552633ItemInfoFallback(Audio552633 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback without metadata: only title and description are filled, and artist, album,
        // year and Shoutcast stay empty. Here the dialog is prepared before the fields are set.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // Called after every field is set, so the views show the blanked values and not the old
        // ones.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
