/*
 * Runnable for the Audio552636 screen that swaps DIALOG_PROGRESS for DIALOG_TRACK_INFO without any
 * tags, after resetting the pending state.
 */
package com.lantavel.katyperry;

/**
 * Shows dialog 2 with only the item's own title and description. Artist, album, year and shoutcast
 * fields are blanked.
 */
final class Audio552636ItemInfoFallback implements Runnable {
   
   final Audio552636 outer;
   final AudioItem item;
    
   Audio552636ItemInfoFallback(final Audio552636 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }
   
   @Override
   public final void run() {
      this.outer.removeDialog(Audio552636.DIALOG_PROGRESS);
      this.outer.resetTrackInfo();
      // Here the dialog is prepared before the fields are set, while the tags callback calls it
      // after updateTrackInfoViews.
      this.outer.prepareTrackInfoDialog();
      this.outer.trackInfoTitle = this.item.title;
      // Cleared so nothing from a previous track shows.
      this.outer.trackInfoYear = (this.outer.trackInfoAlbum = (this.outer.trackInfoArtist = ""));
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoViews();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(Audio552636.DIALOG_TRACK_INFO);
   }
}
