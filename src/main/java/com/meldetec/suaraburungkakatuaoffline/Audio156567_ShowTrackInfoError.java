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
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
