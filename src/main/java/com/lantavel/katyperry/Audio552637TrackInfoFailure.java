/*
 * Runnable that ends a failed fetch on the Audio552637 screen; it leaves every track field
 * untouched.
 */
package com.lantavel.katyperry;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio552637TrackInfoFailure implements Runnable
{
	final Audio552637 activity;

	Audio552637TrackInfoFailure(Audio552637 activity)
	{
		
        this.activity = activity;
		
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
