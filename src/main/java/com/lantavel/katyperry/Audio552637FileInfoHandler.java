/*
 * Tags callback for one item on the Audio552637 screen. It drops dialog 3, resets the pending
 * state, sets the trackInfo fields from the item and from the result, refreshes the views and
 * opens dialog 2.
 */
package com.lantavel.katyperry;

/**
 * Metadata callback that fills the activity's track info fields and shows dialog 2 for the item.
 */
final class Audio552637FileInfoHandler implements InfoLoadTask.InfoHandler
{
	final Audio552637 activity;
	final AudioItem item;

	Audio552637FileInfoHandler(Audio552637 activity, AudioItem item)
	{
		
        this.activity = activity;
		this.item = item;
		
	}

	@Override
	public final void onComplete(DownloadResult trackinfo)
	{
		// Dialog 3 is dropped first, so it is gone before dialog 2 opens.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// Without metadata the detail fields are cleared so no values from a previous track
		// remain.
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared here, whatever the metadata holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		// Set before showDialog so the dialog sees the flag when it is built.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

}
