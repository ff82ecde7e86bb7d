package com.meldetec.suaraburungkakatuaoffline;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a local file path or an http(s) URL.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The one-argument form opens local files only.
            if (URLUtil.isNetworkUrl(url)) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
