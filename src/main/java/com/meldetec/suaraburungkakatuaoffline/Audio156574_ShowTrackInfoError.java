package com.meldetec.suaraburungkakatuaoffline;

import android.widget.Toast;

final class Audio156574_ShowTrackInfoError
implements Runnable {
    final Audio156574 this$0;

    Audio156574_ShowTrackInfoError(Audio156574 audio156574) {
        this.this$0 = audio156574;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
