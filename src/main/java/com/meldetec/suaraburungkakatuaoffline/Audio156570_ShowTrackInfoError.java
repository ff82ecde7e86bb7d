package com.meldetec.suaraburungkakatuaoffline;

import android.widget.Toast;

final class Audio156570_ShowTrackInfoError
implements Runnable {
    final Audio156570 this$0;

    Audio156570_ShowTrackInfoError(Audio156570 audio156570) {
        this.this$0 = audio156570;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
