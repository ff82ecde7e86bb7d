/*
 * Supplies the audio screens' player setting; the default player type is STREAM for every context
 * given.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.content.Context;

/**
 * The audio screens' player settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getDefaultPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
