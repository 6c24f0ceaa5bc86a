/*
 * Status callback for one live-stream item on the Audio552636 screen: results go to showTrackInfo,
 * and an error may record its message in lastBadHtml.
 */
package com.lantavel.katyperry;

/**
 * Listener tied to one item. Results are handed back to the outer activity.
 */
final class Audio552636StreamInfoHandler implements InfoLoadTask.InfoHandler {
   
   final Audio552636 outer;
   final AudioItem item;
   
   Audio552636StreamInfoHandler(final Audio552636 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onComplete(final DownloadResult info) {
      // Passes the item captured at construction, not whichever item the screen has pending now.
      this.outer.showTrackInfo(this.item, info);
   }
   
   @Override
   public final void onError(final String message, final int code) {
      // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
      if (code == -3) {
         this.outer.lastBadHtml = message;
      } else if (code == -1) {
         this.outer.lastBadHtml = message;
      } // if
   }
}
