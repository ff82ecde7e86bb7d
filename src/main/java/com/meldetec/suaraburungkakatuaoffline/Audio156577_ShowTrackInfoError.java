/*
 * Runnable that removes dialog 3 on the Audio156577 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.widget.Toast;

final class Audio156577_ShowTrackInfoError implements Runnable {

	final Audio156577 activity;

	Audio156577_ShowTrackInfoError(final Audio156577 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {

		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
