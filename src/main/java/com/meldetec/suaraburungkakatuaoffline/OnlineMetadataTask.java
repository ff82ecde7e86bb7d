/*
 * Fetches the status page from the same protocol, host and port as the stream URL on a background
 * thread and turns its comma-separated values into a StreamMetadata. During doInBackground, fail()
 * records any error in fields and returns empty metadata. onPostExecute reports the recorded error
 * on the main thread, then always delivers metadata, so the listener gets exactly one
 * onStreamInfoReady per run.
 */
package com.meldetec.suaraburungkakatuaoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page (/7.html on the stream's server). On failure the
 * listener gets onStreamInfoError(url, code) and then onStreamInfoReady(StreamMetadata.empty()).
 */
public class OnlineMetadataTask extends TrackInfoTask<String, StreamMetadata> {
    /**
     * Negative so that none equals 0, which onPostExecute treats as no error.
     */
    private static final int ERROR_BAD_HTML = -1;
    private static final int ERROR_CONNECTION = -2;
    private static final int ERROR_HTTP_STATUS = -3;

    /** Receives the stream's status on the main thread. */
    public interface StreamInfoListener {
        void onStreamInfoReady(StreamMetadata metadata);

        void onStreamInfoError(String url, int code);
    }

    private final StreamInfoListener listener;
    /**
     * Set only by fail(); errorCode stays 0 after a successful run.
     */
    private String errorUrl;
    private int errorCode;

    public OnlineMetadataTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // The server sends the status page, rather than the stream, to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any client or server error status fails as ERROR_HTTP_STATUS without reading the
                // body.
                if (connection.getResponseCode() >= 400) {
                    return fail(params[0], ERROR_HTTP_STATUS);
                }
                StreamMetadata metadata = parse(read(connection.getInputStream()));
                // A page without the seven expected values parses to null and is reported as
                // ERROR_BAD_HTML.
                return metadata != null ? metadata : fail(params[0], ERROR_BAD_HTML);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also catches MalformedURLException for a bad stream URL, so that case is reported as
            // ERROR_CONNECTION too.
            return fail(params[0], ERROR_CONNECTION);
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (errorCode != 0) {
            listener.onStreamInfoError(errorUrl, errorCode);
        }
        listener.onStreamInfoReady(metadata);
    }

    private StreamMetadata fail(String url, int code) {
        errorUrl = url;
        errorCode = code;
        return StreamMetadata.empty();
    }

    /**
     * Parses "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
     * SONGTITLE" inside HTML tags; the title may hold commas. Null when the page is not that.
     */
    private static StreamMetadata parse(String page) {
        // The split limit of 7 keeps commas in the title: "<body>5,1,10,100,4,128,Song,
        // Live</body>" gives values[6] = "Song, Live".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata(values[6]);
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            // STREAMSTATUS is stored as a number in the online field.
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // Decodes as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
