/*
 * Runnable for the failure path that closes dialog 3 and shows a long toast instead of opening
 * dialog 2.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.widget.Toast;

final class Audio156570_ShowTrackInfoError
implements Runnable {
    final Audio156570 activity;

    Audio156570_ShowTrackInfoError(Audio156570 audio156570) {
        this.activity = audio156570;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
