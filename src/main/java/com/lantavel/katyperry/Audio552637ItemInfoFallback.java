/*
 * Runnable for the Audio552637 screen that opens dialog 2 in place of dialog 3 when no tags are
 * available for the item.
 */
package com.lantavel.katyperry;

/**
 * Shows dialog 2 with only the item's own title and description. Every other detail field is
 * cleared.
 */
final class Audio552637ItemInfoFallback implements Runnable
{
	final Audio552637 activity;
	final AudioItem item;

	Audio552637ItemInfoFallback(Audio552637 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);		
		activity.resetTrackInfo();
		// Prepared before the fields are set, the reverse of the tags callback's order.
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
