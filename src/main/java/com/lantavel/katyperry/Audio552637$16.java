package com.lantavel.katyperry;

/**
 * Download callback that keeps the activity and the item the request was made for.
 */
final class Audio552637$16 implements InfoLoadTask.InfoHandler
{
	final Audio552637 activity; // parent class
	final AudioItem item;

	Audio552637$16(Audio552637 activitycompat, AudioItem audioitem)
	{		
        activity = activitycompat;
		item = audioitem;		
	}

	@Override
	public final void onComplete(DownloadResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int zoomLevel)
	{
		// Only these two zoom levels store the page; any other value leaves lastBadHtml unchanged.
		if(zoomLevel == -3 || zoomLevel == -1)
			activity.lastBadHtml = html;		
	}
}
