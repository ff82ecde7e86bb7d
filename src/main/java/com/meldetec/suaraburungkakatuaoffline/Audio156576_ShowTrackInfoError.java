package com.meldetec.suaraburungkakatuaoffline;

import android.widget.Toast;

final class Audio156576_ShowTrackInfoError
	implements Runnable
{
	Audio156576_ShowTrackInfoError(Audio156576 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// On failure, dialog 3 is closed and a long toast replaces the info dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio156576 activity;
}
