/*
 * Runs on the IntentService worker thread. It writes the map passed in AUDIO_CACHE to a private
 * app file in the form AudioCacheMap.read expects, then broadcasts SAVED or ERROR with the file
 * name attached.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map in the extra AUDIO_CACHE to the app's file named by FILENAME and broadcasts
 * SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String SAVED = "com.meldetec.suaraburungkakatuaoffline.AudioCacheSaver.broadcast.SAVED";
    private static final String ERROR = "com.meldetec.suaraburungkakatuaoffline.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        Intent result = new Intent(SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        try {
            // MODE_PRIVATE replaces any existing file, so each save holds exactly the map passed
            // in.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffer; a failure there is also an IOException and turns the
                // result into ERROR.
                out.close();
            }
        } catch (IOException e) {
            result.setAction(ERROR);
        }
        sendBroadcast(result);
    }
}
