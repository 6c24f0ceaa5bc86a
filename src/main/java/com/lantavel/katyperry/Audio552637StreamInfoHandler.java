/*
 * Status callback for one live-stream item on the Audio552637 screen. A result goes to
 * showTrackInfo with the captured item, and an error may record its message in lastBadHtml.
 */
package com.lantavel.katyperry;

/**
 * Download callback that keeps the activity and the item the request was made for.
 */
final class Audio552637StreamInfoHandler implements InfoLoadTask.InfoHandler
{
	final Audio552637 activity; // parent class
	final AudioItem item;

	Audio552637StreamInfoHandler(Audio552637 activity, AudioItem item)
	{		
        this.activity = activity;
		this.item = item;		
	}

	@Override
	public final void onComplete(DownloadResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only these two codes store the URL; any other value leaves lastBadHtml unchanged.
		if(code == -3 || code == -1)
			activity.lastBadHtml = message;		
	}
}
