/*
 * Runnable for the failure path that closes dialog 3 and shows a long toast instead of opening
 * dialog 2.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.widget.Toast;

final class Audio156574_ShowTrackInfoError
implements Runnable {
    final Audio156574 activity;

    Audio156574_ShowTrackInfoError(Audio156574 audio156574) {
        this.activity = audio156574;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
