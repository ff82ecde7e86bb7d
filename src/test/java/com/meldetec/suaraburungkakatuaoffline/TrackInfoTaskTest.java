/*
 * Runs AssetInfoTask, FileMetadataTask and OnlineMetadataTask under Robolectric and records every
 * callback into one list, so each test checks both the values and the order of calls. Tags come
 * from ShadowMediaMetadataRetriever, keyed by the data source the retriever is given. The status
 * page comes from a JDK HttpServer on a free local port, stopped after each test. finish drives
 * each task by sleeping and idling the main looper until AsyncTask reports FINISHED, which it does
 * only after its main-thread completion step has run.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The track-info lookups: tags of asset and file tracks, and a live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Null until serve runs; stopServer checks it so tests without a server still pass.
     */
    private HttpServer server;
    /**
     * Read by the handler on every request, so a test can change the status between requests to
     * the same server, as the 404 case does.
     */
    private int status;
    private String page;

    /** What the callbacks received, in order; each call also notes whether it ran on the main thread. */
    private final List<Object> calls = new ArrayList<Object>();

    /**
     * Adds two entries per call, the thread check first and then the info, which may be null.
     */
    private final TrackInfoCallback infoCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            calls.add(Looper.myLooper() == Looper.getMainLooper());
            calls.add(info);
        }
    };

    /**
     * Adds one entry per call: the metadata object, or the text and code joined by a space.
     */
    private final OnlineMetadataTask.StreamInfoListener loadListener = new OnlineMetadataTask.StreamInfoListener() {
        @Override
        public void onStreamInfoReady(StreamMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onStreamInfoError(String text, int code) {
            calls.add(text + " " + code);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void assetInfoTaskReadsTagsOnMainThread() throws Exception {
        AssetFileDescriptor fd = openTrack();
        // The shadow matches metadata by data source, so this source is built from the same
        // descriptor, offset and length; a different combination would find no tags.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Birds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        finish(new AssetInfoTask(infoCallback).execute(fd));

        // True shows the callback ran on the main looper's thread.
        assertEquals(true, calls.get(0));
        TrackInfo info = (TrackInfo) calls.get(1);
        assertEquals(Arrays.asList("Birds", "Morning", "2019"), Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void assetInfoTaskGivesNullWhenNoTagCanBeRead() throws Exception {
        // No metadata is registered for this descriptor, so the callback receives null rather than
        // a TrackInfo with empty fields.
        finish(new AssetInfoTask(infoCallback).execute(openTrack()));

        assertEquals(Arrays.<Object>asList(true, null), calls);
    }

    @Test
    public void fileMetadataTaskReadsTagsAndGivesNullWhenUnreadable() throws Exception {
        // The file exists but is empty; the shadow answers only from metadata registered here by
        // path.
        String path = temp.newFile("track.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Birds");
        String missing = new File(temp.getRoot(), "missing.mp3").getPath();
        // Makes the retriever throw IllegalArgumentException when given the missing path, as the
        // platform does for a path it cannot open.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());

        finish(new FileMetadataTask(infoCallback).execute(path));
        // The tasks run one after the other, so calls holds the first task's two entries, then the
        // second's.
        finish(new FileMetadataTask(infoCallback).execute(missing));

        assertEquals(true, calls.get(0));
        TrackInfo info = (TrackInfo) calls.get(1);
        // Tags that were not registered come back as null fields, not empty strings.
        assertEquals(Arrays.asList("Birds", null, null), Arrays.asList(info.artist, info.album, info.year));
        assertEquals(Arrays.<Object>asList(true, null), calls.subList(2, 4));
    }

    @Test
    public void onlineMetadataTaskReadsStatusPage() throws Exception {
        // The body text is split on commas, checked below as current 3, online 1, peak 7, max 50,
        // unique 2 and bitrate 128. The rest, commas included, is read as the description "Dawn
        // Chorus, Part 2".
        String url = serve(200, "<html><body>3,1,7,50,2,128,Dawn Chorus, Part 2</body></html>");

        // The server answers only under /7.html, so this passes only if the task requests that
        // page on the stream's host and port; other paths get the server's built-in 404.
        finish(new OnlineMetadataTask(loadListener).execute(url));

        // Exactly one call: on success only onStreamInfoReady fires, with no error.
        assertEquals(1, calls.size());
        StreamMetadata metadata = (StreamMetadata) calls.get(0);
        assertEquals("Dawn Chorus, Part 2", metadata.getDescription());
        assertEquals(Arrays.asList(1, 3, 2, 7, 50, 128), Arrays.asList(metadata.online, metadata.currentListeners,
                metadata.uniqueListeners, metadata.peakListeners, metadata.maxListeners, metadata.bitrate));
    }

    @Test
    public void onlineMetadataTaskReportsUnreadablePageAndHttpError() throws Exception {
        String url = serve(200, "<html><body>Not a status page</body></html>");
        finish(new OnlineMetadataTask(loadListener).execute(url));
        // Same server and same page; only the status the handler sends changes, so the second
        // request gets HTTP 404.
        status = 404;
        // Each failure gives two calls: the error with the URL and a code (-1 for the unreadable
        // page, -3 after the 404), then onStreamInfoReady with StreamMetadata.empty(). That method
        // must return one shared object for the reference comparison to pass.
        finish(new OnlineMetadataTask(loadListener).execute(url));

        // StreamMetadata has no equals(), so the list compares it by reference, as the screens do.
        assertEquals(Arrays.<Object>asList(url + " -1", StreamMetadata.empty(), url + " -3", StreamMetadata.empty()),
                calls);
    }

    /** A temp file opened as an asset descriptor would be. */
    private AssetFileDescriptor openTrack() throws Exception {
        // newFile creates an empty file with a unique name, so each call yields a separate
        // descriptor.
        File file = temp.newFile();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Offset 0 with UNKNOWN_LENGTH describes the whole file rather than a slice of it.
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /** Serves /7.html on 127.0.0.1 and returns a stream URL on that server. */
    private String serve(int code, String body) throws Exception {
        status = code;
        page = body;
        // Port 0 lets the OS choose a free port, read back in the returned URL; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads status and page when each request arrives, not when the context is
        // created.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = page.getBytes("UTF-8");
            // The length is the UTF-8 byte count, sent as a fixed Content-Length.
            exchange.sendResponseHeaders(status, bytes.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The host and port are all the task can reuse; nothing is served at /;stream.mp3 itself.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the background work, running the main looper until the task has called back. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // A ten-second limit, so a task that never finishes fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            assertTrue("task did not finish", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // Sleeping gives the background thread time; idling then runs whatever it posted to
            // the main looper, including the callback.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
