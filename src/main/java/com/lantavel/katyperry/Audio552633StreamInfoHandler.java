/*
 * Callback for one item's live-stream status fetch. A result goes, with the captured item, to
 * Audio552633.showTrackInfo; an error with code -3 or -1 records its message in the screen's
 * lastBadHtml.
 */
package com.lantavel.katyperry;

final class Audio552633StreamInfoHandler implements InfoLoadTask.InfoHandler {

    final Audio552633 activity;
    final AudioItem item;

    Audio552633StreamInfoHandler(Audio552633 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        // Shows the result for the item captured when this listener was made.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Keep the message only for the codes -3 and -1
        if (code == -3 || code == -1) {
            // Other codes leave the previously stored message in place.
            this.activity.lastBadHtml = message;
        }
    }
}
