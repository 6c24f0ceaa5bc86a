/*
 * Runnable for the Audio552635 screen that replaces DIALOG_GET_TRACK_INFO with DIALOG_TRACK_INFO,
 * showing only what the item itself carries.
 */
package com.lantavel.katyperry;

final class Audio552635ItemInfoFallback implements Runnable {
  final Audio552635 outer;
  final AudioItem item;

  Audio552635ItemInfoFallback(Audio552635 outer, AudioItem item) {
    this.outer = outer; 
    this.item = item; 
  }

  @Override
  public final void run() {
    // Fills the same fields as the metadata callback but without track info. Artist, album, year
    // and Shoutcast are blanked; title and description come from the item.
    outer.removeDialog(Audio552635.DIALOG_GET_TRACK_INFO);
    outer.resetTrackInfo();
    // The dialog is prepared here before the fields are filled, while the tags callback prepares
    // it after updateTrackInfoViews.
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio552635.DIALOG_TRACK_INFO);
  }
}
