/*
 * Tests the Audio156567 playlist and its playlist manager service, driven with the intents the
 * screen sends. Playlists are built from the screen's string arrays, or from arrays swapped in by
 * RemoteListManager so that an expansion fetches an M3U list from a local HttpServer. Each run
 * starts a manager service and then waits until the broadcast receiver registered in listen has
 * collected the expected number of broadcasts. The manager's in-memory playlist slot and its saved
 * status are read and set through its static helpers. The two latches let a test hold a slow
 * request open and release it when the test ends.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.meldetec.suaraburungkakatuaoffline.Audio156567_PlaylistManager.getCurrentPlaylist;
import static com.meldetec.suaraburungkakatuaoffline.Audio156567_PlaylistManager.readStatus;
import static com.meldetec.suaraburungkakatuaoffline.Audio156567_PlaylistManager.setCurrentPlaylist;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Audio156567's playlist, built from its arrays, and its playlist manager driven with the screen's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The storage key given to each builder; an expanded playlist takes it as its id.
     */
    static final String KEY = "Audio156567/playlist_626575_417767_156567";
    /**
     * Action prefix: intents are this plus "action." and broadcasts this plus "broadcast." and a
     * name; extras use EXTRA, which lacks the screen name.
     */
    private static final String MANAGER = "com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.";
    private static final String EXTRA = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.";
    private static final String FILE = "Audio156567_playlist.json";
    /**
     * One day in milliseconds, 86,400,000, which still fits in the int arithmetic used to compute
     * it.
     */
    private static final long DAY = 1000 * 60 * 60 * 24;

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast of the manager as "ACTION" or "ERROR status". */
    private final List<String> broadcasts = new ArrayList<String>();
    private HttpServer server;
    /**
     * Counted down by the server on its first request, so a test knows an expansion has reached
     * the network.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Held by the /slow.m3u handler until stopServer counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /** Audio156567's playlist as the screen's onCreate builds it. */
    static Playlist screenPlaylist(Context context) {
        // Mirrors the screen's onCreate: key, the four track arrays, then the owner class, before
        // build.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.storageKey = KEY;
        builder = builder.setTracks(context, R.array.Audio156567_track_files, R.array.Audio156567_track_titles,
                R.array.Audio156567_track_descriptions, R.array.Audio156567_track_types);
        builder.ownerClass = "com.meldetec.suaraburungkakatuaoffline.Audio156567";
        return builder.build();
    }

    /** The manager with the Audio156567 arrays replaced by {@link #arrays}, to reach a remote playlist. */
    public static class RemoteListManager extends Audio156567_PlaylistManager {
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    List<Integer> ids = Arrays.asList(R.array.Audio156567_track_files, R.array.Audio156567_track_titles,
                            R.array.Audio156567_track_descriptions, R.array.Audio156567_track_types);
                    // indexOf gives the row: files is row 0, so arrays[0] stands for the files
                    // array.
                    return ids.contains(id) ? arrays[ids.indexOf(id)] : super.getStringArray(id);
                }
            };
        }
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // All five manager broadcasts are collected. Adding DEFAULT as a category lets broadcasts
        // that carry that category still match, since every category of an intent must appear in
        // the filter.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        filter.addCategory("android.intent.category.DEFAULT");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, for example "...broadcast.PLAYLIST_SAVED"
                // becomes "PLAYLIST_SAVED"; an ERROR also gets its status extra appended.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                broadcasts.add(action.equals("ERROR") ? action + " " + intent.getStringExtra(EXTRA + "STATUS") : action);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        // The release must come before the stop, so a handler blocked on /slow.m3u returns instead
        // of holding its thread; stop(0) does not wait for open exchanges.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void playlistFromArraysHoldsTracksInOrder() {
        Playlist playlist = screenPlaylist(app);

        Resources res = app.getResources();
        String[][] arrays = {res.getStringArray(R.array.Audio156567_track_files),
                res.getStringArray(R.array.Audio156567_track_titles), res.getStringArray(R.array.Audio156567_track_descriptions)};
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            // Only the first three entries are compared, each expected as an asset track.
            expected.add(arrays[0][i] + "|" + arrays[1][i] + "|" + arrays[2][i] + "|ASSET");
        }
        assertEquals(expected, rows(playlist));
        assertEquals(3, playlist.size());
        assertEquals("Audio156567", playlist.folder);
        // The screen's own arrays are reported as not expandable, unlike the remote arrays in the
        // fetch test.
        assertFalse(Playlist.isExpandable(app, R.array.Audio156567_track_types, R.array.Audio156567_track_files));
    }

    @Test
    public void saveWritesFileAndLoadReadsItBack() throws Exception {
        Playlist saved = screenPlaylist(app);
        saved.setCurrentIndex(1);
        // The saved playlist goes into the manager's slot, because SAVE writes whatever that slot
        // holds.
        setCurrentPlaylist(saved);
        save();
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).isFile());

        // Clearing the slot forces the load to come from the file; with a one-day limit, a file
        // saved just now is FRESH.
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED FRESH", load(DAY));

        // Exactly one broadcast each for the save and the load, in that order.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        Playlist loaded = getCurrentPlaylist();
        assertEquals(rows(saved), rows(loaded));
        // The loaded playlist keeps both its identity and the current index set before saving.
        assertTrue(loaded.isSame(saved));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Audio156567", loaded.folder);
        assertFalse(Audio156567_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandBuildsFromArraysAndSavesWhenAsked() throws Exception {
        // Seeds an empty playlist under the key, then waits for two broadcasts because
        // SAVE_AFTER_EXPANDING is set.
        seed();
        run(expand(), 2);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist expanded = getCurrentPlaylist();
        assertEquals(KEY, expanded.id);
        assertEquals(rows(screenPlaylist(app)), rows(expanded));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).isFile());
        assertFalse(Audio156567_PlaylistManager.isSavingOrExpanding(app));
    }

    /** A missing file is NOT_FOUND; a saved one is STALE past the maximum age or when dated ahead, and 0 means no limit. */
    @Test
    public void loadFollowsMaximumAgeAndMissingFile() throws Exception {
        // Nothing has been saved yet, so the load must report NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(DAY));

        setCurrentPlaylist(screenPlaylist(app));
        save();
        List<String> results = new ArrayList<String>();
        long hour = 1000 * 60 * 60;
        // Cases as {age, max}: 25 hours old with a one-day limit is STALE; saved one hour ahead
        // (age -hour) is STALE; 25 hours old with limit 0 is FRESH because 0 means no limit.
        for (long[] ageAndMax : new long[][] {{25 * hour, DAY}, {-hour, DAY}, {25 * hour, 0}}) {
            File file = app.getFileStreamPath(FILE);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Back-dates savedTime in the saved JSON, so the file's content decides the age.
            json.put("savedTime", System.currentTimeMillis() - ageAndMax[0]);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            results.add(load(ageAndMax[1]));
        }

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED FRESH"), results);
    }

    /** Comments, a byte order mark, #EXTINF titles and lengths, relative and absolute entries; an unreachable list fails. */
    @Test
    public void expandFetchesRemotePlaylistAndFailsWhenItIsUnreachable() throws Exception {
        // The list starts with a byte order mark, uses CRLF endings, a comment, a blank line, an
        // EXTINF with 95 seconds and one with -1, and ends with a rooted path that has no EXTINF.
        String base = serve("\uFEFF#EXTM3U\r\n# Morning recordings\r\n#EXTINF:95,Dawn chorus\r\nsongs/dawn.mp3\r\n\r\n"
                + "#EXTINF:-1,Aviary live\r\nhttp://127.0.0.1:9/live\r\n/rooted.mp3\r\n");
        // Two tracks: a local asset, and a playlist entry pointing at lists/birds.m3u on the test
        // server.
        RemoteListManager.arrays = new String[][] {{"track_1.wav", base + "lists/birds.m3u"}, {"Call", "Remote birds"},
                {"Tone", "From the server"}, {"asset", "playlist"}};
        seed();
        // run is given the subclass, so this manager reads the swapped arrays; get returns that
        // instance for the resource check.
        Audio156567_PlaylistManager manager = run(RemoteListManager.class, expand(), 2).get();

        assertTrue(Playlist.isExpandable(manager, R.array.Audio156567_track_types, R.array.Audio156567_track_files));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // The relative entry resolves against the list's directory, lists/. The rooted one
        // resolves against the server root and takes the parent's title. The http entry on port 9
        // is only listed as a STREAM, never fetched. Every expanded item takes the parent's
        // description.
        assertEquals(Arrays.asList("track_1.wav|Call|Tone|ASSET",
                base + "lists/songs/dawn.mp3|Dawn chorus|From the server|FILE",
                "http://127.0.0.1:9/live|Aviary live|From the server|STREAM",
                base + "rooted.mp3|Remote birds|From the server|FILE"), rows(getCurrentPlaylist()));

        // A path the server answers with 404; one broadcast is awaited, the error.
        RemoteListManager.arrays[0][1] = base + "lists/missing.m3u";
        seed();
        run(RemoteListManager.class, expand(), 1);

        // Index 2, because the two broadcasts from the first expansion are still in the list.
        assertEquals("ERROR ERROR_EXPANDING", broadcasts.get(2));
        assertEquals(3, broadcasts.size());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));
    }

    @Test
    public void cancelStopsRunningExpansion() throws Exception {
        String base = serve("");
        // A single playlist track at slow.m3u, whose request the server holds open.
        RemoteListManager.arrays = new String[][] {{base + "slow.m3u"}, {"Remote birds"}, {""}, {"playlist"}};
        seed();
        // Built directly rather than through run, since no broadcast arrives while the request
        // hangs.
        ServiceController<RemoteListManager> controller = Robolectric.buildService(RemoteListManager.class, expand())
                .create().startCommand(0, 1);
        // Waiting for the server to see the request makes sure the expansion is under way before
        // the cancel.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        assertTrue(Audio156567_PlaylistManager.isExpanding(app));

        // The cancel goes to the same service instance as its second start.
        controller.withIntent(intent("CANCEL")).startCommand(0, 2);
        // Exactly one broadcast in all is expected: the cancellation error.
        await(1);

        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        // No file, because the save after expanding never happened.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    /** Each screen's manager answers an expansion that a cancel has overtaken with the cancel alone. */
    @Test
    public void cancelBeforeQueuedExpansionIsTheOnlyAnswer() throws Exception {
        for (String screen : new String[] {"Audio156567", "Audio156570", "Audio156574", "Audio156576", "Audio156577"}) {
            String name = "com.meldetec.suaraburungkakatuaoffline." + screen + ".PlaylistManager";
            Class<?> type = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
            // field.set with a null receiver only works on static fields; each Playlist field is
            // filled so the manager has a playlist in its slot.
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == Playlist.class) {
                    field.setAccessible(true);
                    field.set(null, screenPlaylist(app));
                }
            }
            List<String> errors = new ArrayList<String>();
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    errors.add(intent.getStringExtra(EXTRA + "STATUS"));
                }
            }, new IntentFilter(name + ".broadcast.ERROR"));
            Service manager = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            // The cancel goes in through onStartCommand first. onHandleIntent is then called
            // directly on the test thread, so the expansion is handled after the cancel every
            // time.
            manager.onStartCommand(new Intent(name + ".action.CANCEL"), 0, 1);
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, new Intent(name + ".action.EXPAND"));
            shadowOf(Looper.getMainLooper()).idle();

            // The screen name is the assertion message, so a failure names the manager.
            assertEquals(screen, Arrays.asList("CANCELLED_EXPANDING"), errors);
            // Each manager keeps its status in shared preferences named after its prefix, under
            // STATUS.
            assertEquals(screen, "CANCELLED_EXPANDING", app.getSharedPreferences(name, 0).getString("STATUS", null));
        }
    }

    /**
     * One string per item as url|title|description|media, so whole playlists compare as lists.
     */
    private static List<String> rows(Playlist playlist) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.get(i);
            rows.add(item.url + "|" + item.title + "|" + item.description + "|" + item.media);
        }
        return rows;
    }

    private void save() throws Exception {
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE), 1);
    }

    private Intent intent(String action) {
        // An explicit component, so the base manager is started, never the RemoteListManager
        // subclass.
        return new Intent(MANAGER + "action." + action, null, app, Audio156567_PlaylistManager.class);
    }

    /** The screen's expandPlaylist: an empty playlist under the storage key in the manager's slot. */
    private void seed() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = KEY;
        builder.ownerClass = "com.meldetec.suaraburungkakatuaoffline.Audio156567";
        setCurrentPlaylist(builder.build());
    }

    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio156567_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio156567_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio156567_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio156567_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Loads as the screen's loadPlaylist does; gives the broadcast and the status left behind. */
    private String load(long maxAge) throws Exception {
        // Waits for the load's single broadcast, then pairs it with the status, for example
        // "PLAYLIST_NOT_LOADED STALE".
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge), 1);
        return broadcasts.get(broadcasts.size() - 1) + " " + readStatus(app);
    }

    private void run(Intent intent, int count) throws Exception {
        run(Audio156567_PlaylistManager.class, intent, count);
    }

    /** Starts a new manager with the intent and waits for the given number of broadcasts. */
    private <T extends Audio156567_PlaylistManager> ServiceController<T> run(Class<T> type, Intent intent, int count)
            throws Exception {
        // Counting from the current size keeps broadcasts of earlier runs from satisfying this
        // wait.
        int before = broadcasts.size();
        // Each call builds a new service instance and starts it with start id 1.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        await(before + count);
        return controller;
    }

    /**
     * Polls every 10 ms and idles the main looper so broadcasts posted there are delivered; fails
     * after five seconds.
     */
    private void await(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (broadcasts.size() < count) {
            assertTrue("no broadcast from the manager", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Serves the M3U text at /lists/birds.m3u, 404 elsewhere, and holds /slow.m3u until the test ends. */
    private String serve(String m3u) throws Exception {
        // Port 0 takes a free port on the loopback address; backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a held /slow.m3u request block its own thread without stopping the
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.countDown();
            if (path.equals("/slow.m3u")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
            // Every path gets the same body, with 200 only for /lists/birds.m3u; a length of 0, as
            // for an empty list, makes HttpServer send a chunked response.
            exchange.sendResponseHeaders(path.equals("/lists/birds.m3u") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base ends with a slash, so the tests append paths such as "lists/birds.m3u"
        // directly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
