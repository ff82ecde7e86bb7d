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
		// On failure, the progress dialog is closed and a long toast replaces the info dialog.
		activity.removeDialog(Audio156576.DIALOG_PROGRESS_TRACKINFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio156576 activity;
}
