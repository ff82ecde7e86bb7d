/*
 * Runs each requested download on its own thread and tracks it in a concurrent map keyed by source
 * URI, so a later cancel intent for the same URI can find it and set its flag. A Download first
 * decides whether to fetch at all. It then checks the HTTP status and content type and streams the
 * body into the target file, polling the cancelled flag between reads. Afterwards it removes
 * itself from the map, broadcasts the outcome with the request's URI, path and autoplay flag, and
 * stops the service once no download is left in the map.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the URI in the extra FROM_URI over HTTP into the file TO_PATH, each start on its own
 * thread, and broadcasts DOWNLOADING when the response is accepted, then DOWNLOADED, CANCELLED or
 * ERROR. A response of a type in UNACCEPTABLE_MIME_TYPES is an error. An existing file is kept,
 * and counts as downloaded, unless OVERWRITE is set. The CANCEL action stops the download of its
 * FROM_URI; a stopped or failed download leaves no file behind.
 */
public class FileDownloader extends Service {
    /**
     * A start intent with this action stops a running download instead of starting one; the other
     * four are broadcast actions, where DOWNLOADING may come first and exactly one of the other
     * three ends each download.
     */
    private static final String ACTION_CANCEL = "com.meldetec.suaraburungkakatuaoffline.FileDownloader.action.CANCEL";
    private static final String DOWNLOADING = "com.meldetec.suaraburungkakatuaoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADED = "com.meldetec.suaraburungkakatuaoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String CANCELLED = "com.meldetec.suaraburungkakatuaoffline.FileDownloader.broadcast.CANCELLED";
    private static final String ERROR = "com.meldetec.suaraburungkakatuaoffline.FileDownloader.broadcast.ERROR";

    /** The running downloads by URI. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started through intents, never bound, so there is no binder to hand
        // out.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read before the action check because both branches key the map by this URI.
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            // A cancel for a URI with no running download is ignored; the flag takes effect at the
            // copy loop's next check, after the current buffer read returns.
            if (download != null) download.cancelled = true;
        } else {
            Download download = new Download(intent);
            downloads.put(fromUri, download);
            // Each start gets its own thread, so downloads of different URIs run in parallel.
            new Thread(download).start();
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private class Download implements Runnable {
        private final Intent request;
        private final String fromUri;
        private final String toPath;
        /**
         * Volatile because onStartCommand writes it on the main thread while run() reads it on the
         * download thread.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            this.toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        }

        @Override
        public void run() {
            File file = new File(toPath);
            // Starts as DOWNLOADED so that an existing file, without the overwrite extra, is
            // reported as downloaded with no network access.
            String result = DOWNLOADED;
            String message = null;
            if (!file.exists() || request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                try {
                    result = fetch(file);
                } catch (IOException e) {
                    result = ERROR;
                    message = e.getMessage();
                }
            }
            // Removed before the broadcast and the emptiness check, so the last download to finish
            // is the one that stops the service.
            downloads.remove(fromUri);
            broadcast(result, message);
            if (downloads.isEmpty()) stopSelf();
        }

        private String fetch(File file) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if (accept != null) connection.setRequestProperty("Accept", accept);
                // Only 200 is accepted; a 404, for example, throws "HTTP 404 for <uri>", which
                // run() reports as ERROR with that message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Only the media type before any ';' parameters is compared, trimmed and
                // case-sensitive, so "audio/mpeg; charset=x" is checked as "audio/mpeg".
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable type " + type + " for " + fromUri);
                }
                // Sent only after the status and type checks pass, so receivers see DOWNLOADING
                // only for a response that will be written.
                broadcast(DOWNLOADING, null);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                boolean done = false;
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    // A cancel that arrives after the final read still counts as cancelled and
                    // removes the file.
                    done = !cancelled;
                } finally {
                    out.close();
                    in.close();
                    // Also runs when a read or write throws, so a partial file is deleted before
                    // the exception reaches run() as ERROR.
                    if (!done) file.delete();
                }
                return done ? DOWNLOADED : CANCELLED;
            } finally {
                connection.disconnect();
            }
        }

        private void broadcast(String action, String message) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            // Passes the request's autoplay flag through unchanged so the receiver of the result
            // knows whether to play the file.
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            if (message != null) intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
            sendBroadcast(intent);
        }
    }
}
