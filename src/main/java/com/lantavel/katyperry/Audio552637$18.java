package com.lantavel.katyperry;

/**
 * Shows dialog 2 with only the item's own title and description. Every other detail field is
 * cleared.
 */
final class Audio552637$18 implements Runnable
{
	final Audio552637 activity;
	final AudioItem item;

	Audio552637$18(Audio552637 activitycompat, AudioItem audioitem)
	{
		activity = activitycompat;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);		
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
		// Set before showDialog so the dialog sees the flag when it is built.
		activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
