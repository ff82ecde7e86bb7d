package com.meldetec.suaraburungkakatuaoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the extra FILENAME from the app's files and broadcasts LOADED
 * with the map in AUDIO_CACHE (an empty map when there is no such file), or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String LOADED = "com.meldetec.suaraburungkakatuaoffline.AudioCacheLoader.broadcast.LOADED";
    private static final String ERROR = "com.meldetec.suaraburungkakatuaoffline.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent(LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException e) {
            result.setAction(ERROR);
        }
        sendBroadcast(result);
    }
}
