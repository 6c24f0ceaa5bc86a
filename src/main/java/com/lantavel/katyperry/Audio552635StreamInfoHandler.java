/*
 * Callback for one item's live-stream status on the Audio552635 screen. A result goes with the
 * captured item to showTrackInfo, and an error may record its message in lastBadHtml.
 */
package com.lantavel.katyperry;

final class Audio552635StreamInfoHandler implements InfoLoadTask.InfoHandler {
  final Audio552635 outer;
  final AudioItem item;

  Audio552635StreamInfoHandler(Audio552635 outer, AudioItem item) {
    this.outer = outer; 
    this.item = item; 
  }

  @Override
  public final void onComplete(DownloadResult result) {
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String message, int code) {
    // Only statuses -3 and -1 store the page in lastBadHtml. Any other status leaves the
    // previously stored page in place.
    if (code == -3  ||  code == -1) {
      outer.lastBadHtml = message;
    }
  }
}
