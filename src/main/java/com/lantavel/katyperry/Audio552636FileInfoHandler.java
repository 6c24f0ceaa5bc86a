/*
 * Tags callback for one item on the Audio552636 screen. It removes DIALOG_PROGRESS and resets the
 * pending state, fills the trackInfo fields from the item and from the result, refreshes the views
 * and then shows DIALOG_TRACK_INFO.
 */
package com.lantavel.katyperry;

/**
 * Fills the track-info fields from the metadata result, then shows dialog 2 in place of dialog 3.
 */
final class Audio552636FileInfoHandler implements InfoLoadTask.InfoHandler {
   
   final Audio552636 outer;
   final AudioItem item;
    
   Audio552636FileInfoHandler(final Audio552636 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }
    
   @Override
   public final void onComplete(final DownloadResult info) {
       this.outer.removeDialog(Audio552636.DIALOG_PROGRESS);
       this.outer.resetTrackInfo();
       this.outer.trackInfoTitle = this.item.title;
       // A null result leaves artist, album and year as empty strings rather than values from an
       // earlier track.
       if (info != null) {
           this.outer.trackInfoArtist = info.artist;
           this.outer.trackInfoAlbum = info.album;
           this.outer.trackInfoYear = info.year;
       } else {
           // The chained assignment gives all three fields the same empty string, right to left:
           // artist, then album, then year.
           this.outer.trackInfoYear = (this.outer.trackInfoAlbum = (this.outer.trackInfoArtist = ""));
       } // if
       this.outer.trackInfoShoutcast = "";
       this.outer.trackInfoDescription = this.item.description;
       this.outer.updateTrackInfoViews();
       // Set before showDialog(2), so the flag already holds when the dialog is shown.
       this.outer.showingTrackInfo = true;
       this.outer.prepareTrackInfoDialog();
       this.outer.showDialog(Audio552636.DIALOG_TRACK_INFO);
   }
}
