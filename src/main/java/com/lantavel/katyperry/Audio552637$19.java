package com.lantavel.katyperry;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio552637$19 implements Runnable
{
	final Audio552637 activity;

	Audio552637$19(Audio552637 activitycompat)
	{
		
        activity = activitycompat;
		
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

}
