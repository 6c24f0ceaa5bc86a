/*
 * Tags callback for one item on the Audio552635 screen. It removes DIALOG_GET_TRACK_INFO, copies
 * the item's title and description and the result's artist, album and year into the trackInfo
 * fields, refreshes the views and shows DIALOG_TRACK_INFO.
 */
package com.lantavel.katyperry;

final class Audio552635FileInfoHandler implements InfoLoadTask.InfoHandler {
  /**
   * Both references are final and set once, so every callback acts on the screen and item captured
   * at construction.
   */
  final Audio552635 outer;
  final AudioItem item;

  Audio552635FileInfoHandler(Audio552635 outer, AudioItem item) {
    this.outer = outer; 
    this.item = item; 
  }

  @Override
  public final void onComplete(DownloadResult trackinfo) {
    outer.removeDialog(Audio552635.DIALOG_GET_TRACK_INFO);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    // A null trackinfo blanks artist, album and year so values from an earlier track are not
    // shown. Shoutcast is always cleared for these items.
    if (trackinfo != null) {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(Audio552635.DIALOG_TRACK_INFO);
  }
}
