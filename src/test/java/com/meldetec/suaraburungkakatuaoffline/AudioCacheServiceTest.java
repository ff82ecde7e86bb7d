/*
 * Runs AudioCacheService as a bound service, collects every broadcast of eight of its actions in a
 * list, and serves a 3000-byte track from a local HttpServer whose handlers count requests. The
 * system's part is played by hand: runStartedServices passes queued start intents to one instance
 * per class, the bound instance among them, and waitFor repeats that and idles the main looper
 * until a broadcast arrives. The tests cover downloads, cache hits, deletes, a refused content
 * type, a cancelled download, switching cache index files, keeping or overwriting an existing
 * file, and listener calls.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.meldetec.suaraburungkakatuaoffline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives AudioCacheService as the screens do (bound, and through its DOWNLOAD and DELETE actions)
 * against an HTTP server on 127.0.0.1, running the services it starts the way the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions of the intents started on the service; start puts them on explicit intents.
     */
    private static final String ACTION_DOWNLOAD = "com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DELETE";
    /**
     * Static and shared, so setUp refills it with 7s before each test; downloaded files are
     * compared byte for byte with it.
     */
    private static final byte[] TRACK = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counts every request on any path, so a test can show a download was answered from cache or
     * skipped: one hit after two downloads, none for a kept file.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds slow.mp3 after its first 100 bytes; tearDown always counts it down so no handler stays
     * blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool gives each exchange its own thread, so a blocked slow handler does not stall
     * the others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private AudioCacheService cache;
    /**
     * Grows by one for each start command, as the system's start ids do.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(TRACK, (byte) 7);
        // Port 0 asks for any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> serve(exchange, "audio/mpeg", false));
        server.createContext("/page.html", exchange -> serve(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", exchange -> serve(exchange, "audio/mpeg", true));
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.DOWNLOADING, AudioCacheService.DOWNLOADED,
                AudioCacheService.ALREADY_IN_CACHE, AudioCacheService.ERROR, AudioCacheService.DELETED,
                AudioCacheService.SAVED, AudioCacheService.LOADED, AudioCacheService.STATUS_CHANGE}) {
            filter.addAction(action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // Bind as the screens do; the shadow hands out the binder of the service built here.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(new Intent()));
        final IBinder[] binder = new IBinder[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling runs the posted onServiceConnected, which fills binder[0].
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // the shadow lists the bind intent too; binding starts no command
        // The binder's weak reference yields the instance created above; the cast relies on the
        // binder being a ServiceBinder.
        cache = (AudioCacheService) ((ServiceBinder) binder[0]).reference.get();
        // Registering it makes started commands go to this bound instance instead of a second one.
        running.put(AudioCacheService.class, cache);
    }

    @After
    public void tearDown() {
        // Freeing the latch first lets a handler held in serve finish before the server stops;
        // shutdownNow then interrupts any thread still busy.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Answers 200 with the given type and a 3000-byte length, writing and flushing the first 100
     * bytes before the rest so the client can start reading; when slow, the rest waits on the
     * release latch, and an interrupt becomes an IOException.
     */
    private void serve(HttpExchange exchange, String type, boolean slow) throws IOException {
        hits.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, TRACK.length);
        OutputStream out = exchange.getResponseBody();
        out.write(TRACK, 0, 100);
        out.flush();
        if (slow) {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        out.write(TRACK, 100, TRACK.length - 100);
        out.close();
    }

    /** Does the system's part: hands each started service its intent, one instance per class. */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The class comes from the intent's component, so only explicit intents can be run
            // here.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = running.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                running.put(type, service);
            }
            // Flags are 0 and each call gets a new start id; services started by these commands
            // join the queue and run in the same loop.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs services and the main looper until a broadcast of this action arrives, and takes it. */
    private Intent waitFor(String action) throws Exception {
        // Gives up after 10 seconds, sleeping 10 ms per round, since the server works on other
        // threads.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Returning right after the removal means the iteration never continues over
                    // the changed list; the oldest match is taken first.
                    received.remove(intent);
                    return intent;
                }
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    /**
     * Starts the service with an explicit intent carrying the URL and AUTOPLAY set to true;
     * runStartedServices delivers it later.
     */
    private void start(String action, String url) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", url);
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.AUTOPLAY", true);
        app.startService(intent);
    }

    /**
     * The second download is answered from cache with its path and READY status, hits staying at
     * 1; the end shows a delete begun just before onDestroy still broadcasting DELETED.
     */
    @Test
    public void downloadCachesTrackOnceAndDeleteRemovesIt() throws Exception {
        String url = base + "/track.mp3";
        start(ACTION_DOWNLOAD, url);
        assertEquals(url, waitFor(AudioCacheService.DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        Intent downloaded = waitFor(AudioCacheService.DOWNLOADED);
        // The cached file has to hold the exact served bytes, under the cache directory, and its
        // item be pinned and DOWNLOADED.
        File file = new File(cache.getItemPath(url));
        assertEquals(file.getPath(), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(url).pinned);
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url).state);

        start(ACTION_DOWNLOAD, url);
        assertEquals(file.getPath(), waitFor(AudioCacheService.ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheState.READY, cache.getItemStatus(url));
        assertEquals(1, hits.get());

        start(ACTION_DELETE, url);
        assertEquals(url, waitFor(AudioCacheService.DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));

        // A deletion still running when the service is destroyed reports its result all the same.
        start(ACTION_DOWNLOAD, url);
        waitFor(AudioCacheService.DOWNLOADED);
        assertTrue(cache.deleteItem(url));
        cache.onDestroy();
        assertEquals(url, waitFor(AudioCacheService.DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
    }

    /**
     * The server answers text/html; the service reports ERROR with the URL and a message starting
     * with the type, marks the item ERROR and keeps no file.
     */
    @Test
    public void refusedTypeEndsInError() throws Exception {
        String url = base + "/page.html";
        cache.download(url, false, false);
        Intent error = waitFor(AudioCacheService.ERROR);
        assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).startsWith("Unacceptable type text/html"));
        assertEquals(CacheState.ERROR, cache.getItemStatus(url));
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(cache.isCached(url));
    }

    /**
     * slow.mp3 stops after 100 bytes, so the download is under way, at DOWNLOADING, when it is
     * cancelled.
     */
    @Test
    public void cancelDownloadStopsRunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        cache.download(url, false, false);
        waitFor(AudioCacheService.DOWNLOADING);
        cache.cancelDownload(url);
        runStartedServices();
        // Freeing the handler after the cancel lets the transfer end; the loop then skips other
        // status changes until one is CANCELLED.
        release.countDown();
        while (!"CANCELLED".equals(waitFor(AudioCacheService.STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS))) {
        }
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(cache.isCached(url));
    }

    /**
     * Each switch saves the current index file before loading the new one, in that order, and an
     * item set under one file is back with its path and READY state only when that file is loaded
     * again.
     */
    @Test
    public void switchCacheFileSavesOneScreensIndexAndLoadsTheOther() throws Exception {
        String url = base + "/track.mp3";
        cache.switchCacheFile("Audio156567_cache.dat");
        assertEquals("Audio156567_cache.dat", waitFor(AudioCacheService.LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertFalse(cache.hasItem(url));
        cache.setItemPath(url, cache.generatePath(url));
        cache.setItemFlag(url, true);
        cache.setItemStatus(url, CacheState.READY);

        cache.switchCacheFile("Audio156574_cache.dat");
        assertEquals("Audio156567_cache.dat", waitFor(AudioCacheService.SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals("Audio156574_cache.dat", waitFor(AudioCacheService.LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertFalse(cache.hasItem(url));

        cache.switchCacheFile("Audio156567_cache.dat");
        waitFor(AudioCacheService.SAVED);
        assertEquals("Audio156567_cache.dat", waitFor(AudioCacheService.LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.isCached(url));
        assertEquals(CacheState.READY, cache.getItemStatus(url));
        assertEquals(cache.generatePath(url), cache.getItemPath(url));
        // Switching away from Audio156574_cache.dat saved it to the files directory.
        assertTrue(new File(app.getFilesDir(), "Audio156574_cache.dat").exists());
    }

    /**
     * A file already at the generated path is kept and reported DOWNLOADED with no request made;
     * FileDownloader started directly with EXTRA_OVERWRITE replaces it with the served bytes.
     */
    @Test
    public void existingFileIsKeptUnlessOverwrite() throws Exception {
        String url = base + "/track.mp3";
        File file = new File(cache.generatePath(url));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("old".getBytes());
        }
        cache.download(url, false, false);
        waitFor(AudioCacheService.DOWNLOADED);
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        assertEquals(0, hits.get());

        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, file.getPath());
        intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, true);
        app.startService(intent);
        waitFor(AudioCacheService.DOWNLOADED);
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
    }

    /**
     * The listener set before a load still hears changes after it; the exact expected list leaves
     * no room for a call made by the load itself.
     */
    @Test
    public void statusChangesReachListenerAlsoAfterLoad() throws Exception {
        final List<String> changes = new ArrayList<>();
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String path, CacheState status) {
                changes.add(path + " " + status);
            }
        });
        cache.setItemStatusWithProgress("a", 10, CacheState.QUEUED);
        assertTrue(cache.hasItem("a"));
        cache.switchCacheFile("Audio156567_cache.dat");
        waitFor(AudioCacheService.LOADED);
        cache.setItemStatus("b", CacheState.PLAYING);
        assertEquals(Arrays.asList("a QUEUED", "b PLAYING"), changes);
    }
}
