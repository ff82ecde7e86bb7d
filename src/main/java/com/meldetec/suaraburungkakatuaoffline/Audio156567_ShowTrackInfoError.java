/*
 * Removes dialog 3 from the host Audio156567 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.widget.Toast;

final class Audio156567_ShowTrackInfoError implements Runnable {
    final Audio156567 audio;
    
    Audio156567_ShowTrackInfoError(final Audio156567 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
