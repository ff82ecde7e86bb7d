package com.meldetec.suaraburungkakatuaoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class Audio156577_ShowTrackInfoError implements Runnable {

	final /* synthetic */ Audio156577 this$0;

	Audio156577_ShowTrackInfoError(final Audio156577 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {

		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
