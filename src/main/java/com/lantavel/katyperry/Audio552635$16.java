package com.lantavel.katyperry;

final class Audio552635$16 implements InfoLoadTask.InfoHandler {
  final Audio552635 outer;
  final AudioItem item;

  Audio552635$16(Audio552635 arg, AudioItem audioitem) {
    outer = arg; 
    item = audioitem; 
  }

  @Override
  public final void onComplete(DownloadResult result) {
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int status) {
    // Only statuses -3 and -1 store the page in lastBadHtml. Any other status leaves the
    // previously stored page in place.
    if (status == -3  ||  status == -1) {
      outer.lastBadHtml = html;
    }
  }
}
