package com.meldetec.suaraburungkakatuaoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.meldetec.suaraburungkakatuaoffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that owns the audio cache. It answers queries about cached items,
 * starts downloads and deletions, and saves or loads the cache through the
 * AudioCacheSaver and AudioCacheLoader services.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Action that only starts the service.
     */
    private static final String ACTION_START = "com.meldetec.suaraburungkakatuaoffline.AudioCache.action.START";
    /**
     * Action that saves the cache to a file.
     */
    private static final String ACTION_SAVE_CACHE = "com.meldetec.suaraburungkakatuaoffline.AudioCache.action.SAVE_CACHE";
    /**
     * Action that loads the cache from a file.
     */
    private static final String ACTION_LOAD_CACHE = "com.meldetec.suaraburungkakatuaoffline.AudioCache.action.LOAD_CACHE";
    /**
     * Action for setting an item; not handled.
     */
    private static final String ACTION_SET_ITEM = "com.meldetec.suaraburungkakatuaoffline.AudioCache.action.SET_ITEM";
    /**
     * Action that downloads an item into the cache.
     */
    private static final String ACTION_DOWNLOAD = "com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DOWNLOAD";
    /**
     * Action that deletes an item's cached file.
     */
    private static final String ACTION_DELETE = "com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DELETE";
    /**
     * Action sent to the FileDownloader to cancel a download.
     */
    private static final String ACTION_CANCEL_DOWNLOAD = "com.meldetec.suaraburungkakatuaoffline.FileDownloader.action.CANCEL";
    /**
     * Cache file name used when none is given.
     */
    private static final String DEFAULT_CACHE_FILENAME = "com.meldetec.suaraburungkakatuaoffline_cache.dat";
    /**
     * The EXTRA_FILENAME intent extra String containing a cache file name.
     */
    protected static final String EXTRA_FILENAME = "com.meldetec.suaraburungkakatuaoffline.extra.FILENAME";
    /**
     * The EXTRA_AUDIO_CACHE intent extra holding the AudioCacheMap to save or
     * the one that was loaded.
     */
    protected static final String EXTRA_AUDIO_CACHE = "com.meldetec.suaraburungkakatuaoffline.extra.AUDIO_CACHE";
    /**
     * The EXTRA_FROM_URI intent extra specifying a URI string to download.
     */
    protected static final String EXTRA_FROM_URI = "com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI";
    /**
     * The EXTRA_TO_PATH intent extra specifying the local file path of an item.
     */
    protected static final String EXTRA_TO_PATH = "com.meldetec.suaraburungkakatuaoffline.extra.TO_PATH";
    /**
     * The EXTRA_ACCEPT_HEADER intent extra passed to the FileDownloader.
     */
    protected static final String EXTRA_ACCEPT_HEADER = "com.meldetec.suaraburungkakatuaoffline.extra.ACCEPT_HEADER";
    /**
     * The EXTRA_OVERWRITE intent extra telling whether an existing file may be
     * overwritten.
     */
    protected static final String EXTRA_OVERWRITE = "com.meldetec.suaraburungkakatuaoffline.extra.OVERWRITE";
    /**
     * The EXTRA_UNACCEPTABLE_MIME_TYPES intent extra listing mime types the
     * FileDownloader must reject.
     */
    protected static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.meldetec.suaraburungkakatuaoffline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * The EXTRA_AUTOPLAY intent extra specifying auto playback of a sound after
     * downloading it.
     */
    protected static final String EXTRA_AUTOPLAY = "com.meldetec.suaraburungkakatuaoffline.extra.AUTOPLAY";
    /**
     * The EXTRA_STATUS intent extra used when broadcasting status updates.
     */
    protected static final String EXTRA_STATUS = "com.meldetec.suaraburungkakatuaoffline.extra.STATUS";
    /**
     * The EXTRA_FILE intent extra naming the file a broadcast is about.
     */
    protected static final String EXTRA_FILE = "com.meldetec.suaraburungkakatuaoffline.extra.FILE";
    /**
     * The EXTRA_ERROR_MESSAGE intent extra carrying an error message.
     */
    protected static final String EXTRA_ERROR_MESSAGE = "com.meldetec.suaraburungkakatuaoffline.extra.ERROR_MESSAGE";
    /**
     * The ALREADY_IN_CACHE broadcast intent action telling that a file is
     * already downloaded and cached.
     */
    protected static final String ALREADY_IN_CACHE = "com.meldetec.suaraburungkakatuaoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * The ERROR broadcast intent action telling that something went wrong.
     */
    protected static final String ERROR = "com.meldetec.suaraburungkakatuaoffline.AudioCache.broadcast.ERROR";
    /**
     * The SAVED broadcast intent action telling that the cache has been saved.
     */
    protected static final String SAVED = "com.meldetec.suaraburungkakatuaoffline.AudioCache.broadcast.SAVED";
    /**
     * The LOADED broadcast intent action telling that the cache has been loaded.
     */
    protected static final String LOADED = "com.meldetec.suaraburungkakatuaoffline.AudioCache.broadcast.LOADED";
    /**
     * The CANCELLED broadcast intent action telling that saving or loading the
     * cache was cancelled.
     */
    protected static final String CANCELLED = "com.meldetec.suaraburungkakatuaoffline.AudioCache.broadcast.CANCELLED";
    /**
     * The DELETED broadcast intent action telling that a cached file was deleted.
     */
    protected static final String DELETED = "com.meldetec.suaraburungkakatuaoffline.AudioCache.broadcast.DELETED";
    /**
     * The DOWNLOADING broadcast intent action telling that a download is running.
     */
    protected static final String DOWNLOADING = "com.meldetec.suaraburungkakatuaoffline.AudioCache.broadcast.DOWNLOADING";
    /**
     * The DOWNLOADED broadcast intent action telling that a download finished.
     */
    protected static final String DOWNLOADED = "com.meldetec.suaraburungkakatuaoffline.AudioCache.broadcast.DOWNLOADED";
    /**
     * The STATUS_CHANGE broadcast intent action telling that a file's status
     * has changed.
     */
    protected static final String STATUS_CHANGE = "com.meldetec.suaraburungkakatuaoffline.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * The audio cache itself.
     */
    private CacheStore cache = new AudioCacheMap();
    /**
     * Handler on the thread that created the service.
     */
    private final Handler handler = new Handler();
    /**
     * Starts the AudioCacheSaver to write the cache to disk, unless that file
     * is already being saved.
     *
     * @param filename The name to save the cache file as
     */
    private void saveCache(String filename) {
        if ((filename != null) && (filename.length() > 0) &&
                (cache != null) && !filename.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The cast requires cache to be an AudioCacheMap; any other CacheStore throws
            // ClassCastException here.
            saveIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            saving = true;
            // The name is recorded so the saver receiver can match the result broadcast to this
            // save.
            savingFileName = filename;
            startService(saveIntent);
        }
    }
    /**
     * The name of the last loaded cache file.
     */
    private String loadedFileName = "";
    /**
     * The name of the cache file currently being loaded.
     */
    private String loadingFileName;
    /**
     * The name of a cache file that will be next in line to load.
     */
    private String queuedLoadFileName = "";
    /**
     * The name of the cache file currently being saved.
     */
    private String savingFileName;
    /**
     * External listener notified of item status changes.
     */
    private StatusListener listener;
    /**
     * Save cache status flag.
     */
    private boolean saving;
    /**
     * Load cache status flag.
     */
    private boolean loading;
    /**
     * A local AudioCacheSaver result BroadcastReceiver handle.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * A local AudioCacheLoader result BroadcastReceiver handle.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * A local FileDownloader result BroadcastReceiver handle.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Broadcasts a status change and forwards it to the external listener.
     *
     * @param path   The name/path of the file/item in the cache.
     * @param status The CacheItem.CacheState declaration of the new status of
     *               this item.
     */
    private void internalStatusListener(final String path, final CacheItem.CacheState status) {
        // The status is broadcast first and the external listener is called second; with no
        // listener set, only the broadcast happens.
        broadcastStatusChange(path, status);
        if (listener != null) listener.onStatusChanged(path, status);
    }

    /**
     * Get a CacheItem representation of a file item in the cache, by path.
     *
     * @param path The unique path of the item in question.
     * @return The item queried, or an empty CacheItem when there is no cache.
     */
    @Override
    public final CacheItem getItem(String path) {
        // After onDestroy, cache is null, so queries get empty values instead of failing.
        return cache != null ? cache.getItem(path) : CacheItem.empty();
    }

    /**
     * Get Cache Directory
     *
     * @return the absolute path name of the directory in which cached files
     * are stored, or an empty string when there is no cache.
     */
    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Set the external listener for item status changes.
     *
     * @param listener The listener, or null to remove it
     */
    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Set an item's download progress.
     *
     * @param path     The unique path of the requested item
     * @param progress An integer percentage of download progress
     */
    @Override
    public final void setItemProgress(String path, int progress) {
        if (cache != null) {
            cache.setItemProgress(path, progress);
        }
    }

    /**
     * Set an item's status together with its download progress.
     *
     * @param path     The unique path of the requested item
     * @param progress The integer percentage completed of the current download progress
     * @param status   The CacheItem.CacheState declaration of the new status of
     *                 this item.
     */
    @Override
    public final void setItemStatusWithProgress(String path, int progress, CacheState status) {
        if (cache != null) {
            cache.setItemStatusWithProgress(path, progress, status);
        }
    }

    /**
     * Set an item's status.
     *
     * @param path   The unique path of the requested item
     * @param status The CacheItem.CacheState declaration of the new status of
     *               this item.
     */
    @Override
    public final void setItemStatus(String path, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatus(path, status);
        }
    }

    /**
     * Update the local path of an item in the cache.
     *
     * @param path The unique path of the queried item
     * @param newPath    The new directory or filename of the queried item
     */
    @Override
    public final void setItemPath(String path, String newPath) {
        if (cache != null) {
            cache.setItemPath(path, newPath);
        }
    }

    /**
     * Set an item flag.
     *
     * @param path The unique path of the requested item
     * @param flag Any boolean value.
     */
    @Override
    public final void setItemFlag(String path, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(path, flag);
        }
    }

    /**
     * Downloads an item into the cache. If the item is already cached and its
     * file exists, it is marked ready and ALREADY_IN_CACHE is broadcast instead.
     *
     * @param path The unique path of the requested item
     * @param overwrite Whether to download again even if the item is cached.
     * @param autoplay Autoplay the file after it's ready, if possible.
     * @return true if the item was already cached or a download was started
     */
    public final boolean download(String path, boolean overwrite, boolean autoplay) {
        if ((cache == null) || (path == null) || (path.length() <= 0))
            return false;
        // With overwrite set, the cache check is skipped and a fresh download is started.
        if (!overwrite && cache.isCached(path)) {
            String cachePath = cache.getItemPath(path);
            // An item marked cached whose file is gone falls through and is downloaded again.
            if (new File(cachePath).exists()) {
                // Mark this item ready because it's downloaded and in cache
                cache.setItemStatus(path, CacheItem.CacheState.READY);
                // Tell listeners the file is already cached
                Intent readyIntent = new Intent();
                // This is sent instead of starting a download. Receivers get the item path, the
                // local file and the autoplay choice, as they would with DOWNLOADED.
                readyIntent.setAction(ALREADY_IN_CACHE);
                readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                readyIntent.putExtra(EXTRA_FROM_URI, path);
                readyIntent.putExtra(EXTRA_TO_PATH, cachePath);
                readyIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(readyIntent);
                return true;
            }
        }
        // With caching disabled, nothing is downloaded and false is returned, even for an item
        // that is not cached.
        if (CachePreferences.isCachingEnabled()) {
            cache.setItemStatus(path, CacheState.QUEUED);
            // The cache directory must exist before the downloader writes into it; mkdirs leaves
            // an existing directory as it is.
            new File(cache.getCacheDirectory()).mkdirs();
            String destinationPath = cache.generatePath(path);
            // The local path is stored before the download starts, so the downloader's results and
            // later lookups use the same path.
            cache.setItemPath(path, destinationPath);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, path);
            downloadIntent.putExtra(EXTRA_TO_PATH, cache.getItemPath(path));
            downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The downloader is always told not to overwrite. The overwrite argument only decides
            // whether the cache check above is skipped.
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            // A text/html response is refused so that a served HTML page is not stored as an audio
            // file.
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            startService(downloadIntent);
            return true;
        }
        return false;
    }

    /**
     * Broadcast a generic error with an empty file name.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers always find an EXTRA_FILE extra; it is empty for this generic error.
        errorIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(errorIntent);
    }

    /**
     * Broadcast an error carrying the given text as its file extra.
     *
     * @param file The value put into the file extra
     */
    private void broadcastError(String file) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, file);
        sendBroadcast(errorIntent);
    }

    /**
     * Broadcast an error with a message about a file.
     *
     * @param message The error message
     * @param file    The unique path of the item concerned
     */
    private void broadcastError(String message, String file) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        errorIntent.putExtra(EXTRA_FILE, file);
        sendBroadcast(errorIntent);
    }

    /**
     * Broadcast an item status change.
     *
     * @param path   The unique path of the requested item
     * @param status The CacheItem.CacheState declaration of the new status of
     *               this item.
     */
    final void broadcastStatusChange(final String path, final CacheState status) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction(AudioCacheService.STATUS_CHANGE);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string, so a null status throws here.
        statusIntent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        statusIntent.putExtra(AudioCacheService.EXTRA_FILE, path);
        sendBroadcast(statusIntent);
    }

    /**
     * Has item
     *
     * @param path The unique path of the item in question.
     * @return has item
     */
    @Override
    public final boolean hasItem(String path) {
        return cache != null ? cache.hasItem(path) : false;
    }

    /**
     * Is item cached
     *
     * @param path The unique URI of the item in question
     * @return whether or not the item is locally cached.
     */
    @Override
    public final boolean isCached(String path) {
        return cache != null && cache.isCached(path);
    }

    /**
     * Get Item Status
     *
     * @param path The unique URI of the item in question
     * @return getItemStatus
     */
    @Override
    public final CacheItem.CacheState getItemStatus(String path) {
        return cache != null ? cache.getItemStatus(path) : CacheState.NONE;
    }

    /**
     * Get the local path of an item in the cache.
     *
     * @param path The unique path of the queried item
     * @return getItemPath
     */
    @Override
    public final String getItemPath(String path) {
        return cache != null ? cache.getItemPath(path) : "";
    }

    /**
     * Get the display name of an item in the cache.
     *
     * @param path The unique path of the queried item
     * @return the display name of the queried item
     */
    @Override
    public final String getItemName(String path) {
        return cache != null ? cache.getItemName(path) : "";
    }

    /**
     * Derive the absolute path for a downloaded instance of an item in
     * the cache given the item's unique path.
     *
     * @param path The unique path of the queried item
     * @return the derived local file path of the item
     */
    @Override
    public final String generatePath(String path) {
        return cache != null ? cache.generatePath(path) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Start up the download, saver and loader result receivers.
     */
    @Override
    public void onCreate() {
        // The field initializer already creates a map, so this only replaces the EMPTY instance or
        // a cache set to null by an earlier onDestroy.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change of the map goes through internalStatusListener, which broadcasts it
        // and informs the external listener.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(final String path, final CacheState status) {
                internalStatusListener(path, status);
            }
        });
        // Each receiver is registered once; onDestroy unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            // These are the FileDownloader's action names, which differ from this service's own
            // DOWNLOADED, DOWNLOADING and ERROR broadcasts. The broadcasts this service relays
            // therefore do not come back to this receiver.
            IntentFilter notificationFilter = new IntentFilter(FileDownloaderReceiver.DOWNLOADED);
            notificationFilter.addAction(FileDownloaderReceiver.DOWNLOADING);
            notificationFilter.addAction(FileDownloaderReceiver.CANCELLED);
            notificationFilter.addAction(FileDownloaderReceiver.ERROR);
            notificationFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, notificationFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter notificationFilter = new IntentFilter(AudioCacheSaverReceiver.SAVED);
            notificationFilter.addAction(AudioCacheSaverReceiver.CANCELLED);
            notificationFilter.addAction(AudioCacheSaverReceiver.ERROR);
            notificationFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, notificationFilter);
                // Register the receiver and clear the service variables
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter notificationFilter = new IntentFilter(AudioCacheLoaderReceiver.LOADED);
            notificationFilter.addAction(AudioCacheLoaderReceiver.CANCELLED);
            notificationFilter.addAction(AudioCacheLoaderReceiver.ERROR);
            notificationFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, notificationFilter);
                // Register the receiver and clear the service variables
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers a receiver that only accepts broadcasts from this app.
     *
     * @param receiver The receiver to register
     * @param filter   The actions it listens for
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from Android 13 (API 33). It keeps other apps from
        // delivering these actions to the receiver. Older versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no downloader, loader or saver result is handled
        // after the cache is cleared.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // This runs after savingFileName was cleared above, so the saveCache guard cannot skip it.
        // It also runs before cache is set to null, which would make saveCache do nothing. The
        // saver receiver is already unregistered, so the result of this save never reaches this
        // instance. If no cache file was ever loaded, loadedFileName is empty and nothing is
        // saved.
        saveCache(loadedFileName);
        // Detach the status listener from the cache
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, every CacheStore method of this service returns its empty fallback value.
        cache = null;
    }

    /**
     * Receives and processes the action commands supported by this service.
     *
     * @see Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The intent must carry an action; a null action throws here.
        if (action.equals(ACTION_START)) {
            // Nothing to do; the service is now running.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                // A missing or empty file name falls back to DEFAULT_CACHE_FILENAME.
                filename = DEFAULT_CACHE_FILENAME;
            }
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_CACHE_FILENAME;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            // The overwrite and autoplay extras default to false when absent.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String deleteUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(deleteUri);
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // start commands are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Keeps the service rebindable after all clients unbind.
     *
     * @param intent
     * @return true so that onRebind is called for new clients
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes onRebind, not onBind, run when clients bind again to the
        // still-running service.
        return true;
    }


    /**
     * Starts the AudioCacheLoader to read the cache file, unless that file is
     * already being loaded.
     *
     * @param path Cache file name
     */
    final void loadCache(String path) {
        if ((path != null) && (path.length() > 0) &&
                (cache != null) && !path.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, path);
            loading = true;
            // The name is recorded so the loader receiver can match the result broadcast to this
            // load.
            loadingFileName = path;
            startService(loadIntent);
            // Loading the queued file directly uses up its queue entry, so a later save result
            // will not load it again.
            if (path.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }

    /**
     * Switch Cache File. If another cache file is loaded, it is saved first
     * and the new one is queued to load after the save finishes.
     *
     * @param path Cache file name to switch to
     */
    public final void switchCacheFile(String path) {
        // path must not be null; a null path throws here.
        if (path.length() > 0) {
            if ((loadedFileName == null) || (loadedFileName.length() == 0)) {
                // Nothing is loaded yet, so there is nothing to save before loading.
                loadCache(path);
            } else {
                if (!path.equals(loadedFileName)) {
                    // The new file waits in the queue until the saver receiver reports that the
                    // old file's save has ended.
                    queuedLoadFileName = path;
                    saveCache(loadedFileName);
                } else {
                    // Switching to the file that is already loaded only drops any pending switch.
                    queuedLoadFileName = "";
                }
            }
        }
    }

    /**
     * Cancels a running download
     *
     * @param path The path
     */
    public final void cancelDownload(String path) {
        if ((cache != null) && (path != null) && (path.length() > 0)) {
            CacheItem.CacheState status = cache.getItemStatus(path);
            if (status == CacheState.QUEUED) {
                // Queued downloads are not cancelled here.
            } else if (status == CacheState.DOWNLOADING) {
                // The cancel request goes to the FileDownloader with the item's path. The
                // CANCELLED status is set later, when the downloader's CANCELLED broadcast
                // arrives.
                final Intent downloadIntent =
                        new Intent(ACTION_CANCEL_DOWNLOAD, null,
                                getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, path);
                startService(downloadIntent);
            }
        }
    }

    /**
     * Delete the cached file of an item.
     *
     * @param path The unique URI of the item in question to delete
     * @return true if the item is cached and caching is available
     */
    public final boolean deleteItem(final String path) {
        // Returns true whenever the item is cached and caching is enabled. This includes the cases
        // where there is no file to delete or the deletion later fails; the outcome is only
        // reported through broadcasts.
        if ((cache != null) && (path != null) && (path.length() > 0) &&
                CachePreferences.isCachingEnabled() && cache.isCached(path)) {
            final String cachePath = cache.getItemPath(path);
            if ((cachePath != null) && (cachePath.length() > 0)) {
                if (new File(cachePath).exists()) {
                    // Delete in the background and report the result.
                    new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        // This runs when the background task finishes, and cache
                                        // is read at that time, not when deleteItem was called;
                                        // onDestroy may have cleared it by then.
                                        if (cache != null) {
                                            cache.setItemFlag(path, false);
                                            cache.setItemStatus(path, CacheItem.CacheState.READY);
                                        }
                                        broadcastDeleted(path, cachePath);
                                    } else {
                                        String errorString = getString(R.string
                                                .unable_to_delete_file, cachePath);
                                        broadcastError(errorString, path);
                                    }
                                }
                            }
                    ).execute(cachePath);
                } else {
                    // A missing file only resets the flag and status; no DELETED broadcast is
                    // sent.
                    cache.setItemFlag(path, false);
                    cache.setItemStatus(path, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else return false;
    }

    /**
     * Broadcast that a cached file was deleted.
     *
     * @param fromUri    The unique path of the item
     * @param localPath  The local file that was deleted
     */
    private void broadcastDeleted(String fromUri, String localPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        deletedIntent.putExtra(EXTRA_TO_PATH, localPath);
        sendBroadcast(deletedIntent);
    }

    /**
     * Broadcast that a download is running.
     *
     * @param fromUri   The unique path of the item
     * @param localPath The local file being written
     */
    private void broadcastDownloading(String fromUri, String localPath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, localPath);
        sendBroadcast(downloadingIntent);
    }

    /**
     * Broadcast that a download finished.
     *
     * @param fromUri   The unique path of the item
     * @param localPath The local file that was written
     * @param autoplay  Whether the file should be played now
     */
    private void broadcastDownloaded(String fromUri, String localPath, boolean autoplay) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, localPath);
        downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(downloadedIntent);
    }

    /**
     * Broadcast that a cache file was loaded.
     *
     * @param filename The cache file name
     */
    private void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(loadedIntent);
    }

    /**
     * Broadcast that a cache file was saved.
     *
     * @param filename The cache file name
     */
    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(savedIntent);
    }

    /**
     * Broadcast that saving or loading a cache file was cancelled.
     *
     * @param path The cache file name
     */
    final void broadcastCancelled(final String path) {
        final Intent cancelCacheIntent = new Intent();
        cancelCacheIntent.setAction(CANCELLED);
        cancelCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelCacheIntent.putExtra(EXTRA_FILENAME, path);
        sendBroadcast(cancelCacheIntent);
    }

    /**
     * Receiver for result broadcasts from the FileDownloader service. It is
     * registered at runtime, not in the manifest.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Action broadcast when a download completes.
         */
        private static final String DOWNLOADED = "com.meldetec.suaraburungkakatuaoffline.FileDownloader.broadcast.DOWNLOADED";

        /**
         * Action broadcast when a download is cancelled.
         */
        private static final String CANCELLED = "com.meldetec.suaraburungkakatuaoffline.FileDownloader.broadcast.CANCELLED";

        /**
         * Action broadcast when a download fails.
         */
        private static final String ERROR = "com.meldetec.suaraburungkakatuaoffline.FileDownloader.broadcast.ERROR";

        /**
         * Action broadcast while a download is running.
         */
        private static final String DOWNLOADING = "com.meldetec.suaraburungkakatuaoffline.FileDownloader.broadcast.DOWNLOADING";

        /**
         * Updates the cache for the downloaded item and passes the news on.
         *
         * @param context original
         * @param intent  original
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (DOWNLOADING.equals(action)) {
                // The file is downloading now
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // Results for paths the cache does not hold are ignored.
                if ((path != null) && (path.length() > 0) && cache.hasItem(path)) {
                    final String cachePath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    cache.setItemStatus(path, CacheState.DOWNLOADING);
                    broadcastDownloading(path, cachePath);
                }
            }
            // This is not chained to the DOWNLOADING check, but the actions differ, so at most one
            // branch runs for an intent.
            if (DOWNLOADED.equals(action)) {
                // The download was complete and successful
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((path != null) && (path.length() > 0) && cache.hasItem(path)) {
                    final String cachePath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The item is flagged as cached before its status changes.
                    cache.setItemFlag(path, true);
                    cache.setItemStatus(path, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(path, cachePath, autoplay);
                }
            } else if (CANCELLED.equals(action)) {
                // File download was cancelled
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((path != null) && (path.length() > 0) && cache.hasItem(path)) {
                    cache.setItemStatus(path, CacheState.CANCELLED);
                }
            } else if (ERROR.equals(action)) {
                // Some sort of error occurred.
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((path != null) && (path.length() > 0) && cache.hasItem(path)) {
                    // The item's status is set to ERROR before the error is broadcast.
                    cache.setItemStatus(path, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        broadcastError(errorMessage, path);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Receiver for result broadcasts from the AudioCacheLoader service. It is
     * registered at runtime, not in the manifest.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Action broadcast when the cache has finished loading.
         */
        private static final String LOADED = "com.meldetec.suaraburungkakatuaoffline.AudioCacheLoader.broadcast.LOADED";

        /**
         * Action broadcast when loading the cache was cancelled.
         */
        private static final String CANCELLED = "com.meldetec.suaraburungkakatuaoffline.AudioCacheLoader.broadcast.CANCELLED";

        /**
         * Action broadcast when loading the cache failed.
         */
        private static final String ERROR = "com.meldetec.suaraburungkakatuaoffline.AudioCacheLoader.broadcast.ERROR";

        /**
         * Takes over a loaded cache and passes the result on.
         *
         * @param context original
         * @param intent  original
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (LOADED.equals(action)) {
                // The cache finished loading
                final String cachefile = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any file other than the one currently loading are dropped. A late
                // answer from an earlier load therefore cannot replace the cache.
                if ((cachefile != null) && cachefile.equals(loadingFileName)) {
                    loadedFileName = cachefile;
                    // The loaded map replaces the current cache object outright. State held only
                    // in the old map is no longer reachable from here on, and the new map has no
                    // listener until the call below.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // If this is our queued file do away with it.
                    if (loadedFileName.equals(queuedLoadFileName)) {
                        queuedLoadFileName = "";
                    }
                    // Now set up the listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(final String path,
                                final CacheItem.CacheState status) {
                            internalStatusListener(path, status);
                        }
                    });
                    broadcastLoaded(cachefile);


                    loading = false;
                    loadingFileName = "";

                }
            } else if (CANCELLED.equals(action)) {
                // Cache load was cancelled
                final String cachefile = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled load leaves the current cache and loadedFileName unchanged.
                if ((cachefile != null) && cachefile.equals(loadingFileName)) {
                    broadcastCancelled(cachefile);
                    loading = false;
                    loadingFileName = "";
                }
            } else if (ERROR.equals(action)) {
                // Some sort of error occured.
                final String cachefile = intent.getStringExtra(EXTRA_FILENAME);
                if ((cachefile != null) && cachefile.equals(loadingFileName)) {
                    // A failed load leaves the current cache and loadedFileName unchanged.
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receiver for result broadcasts from the AudioCacheSaver service. It is
     * registered at runtime, not in the manifest.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Action broadcast when the cache has finished saving.
         */
        private static final String SAVED = "com.meldetec.suaraburungkakatuaoffline.AudioCacheSaver.broadcast.SAVED";

        /**
         * Action broadcast when saving the cache was cancelled.
         */
        private static final String CANCELLED = "com.meldetec.suaraburungkakatuaoffline.AudioCacheSaver.broadcast.CANCELLED";

        /**
         * Action broadcast when saving the cache failed.
         */
        private static final String ERROR = "com.meldetec.suaraburungkakatuaoffline.AudioCacheSaver.broadcast.ERROR";

        /**
         * Passes the save result on and starts any queued load.
         *
         * @param context original
         * @param intent  original
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (SAVED.equals(action)) {
                // The cache was saved
                final String cachefile = intent.getStringExtra(EXTRA_FILENAME);
                // Only the result of the save in progress is acted on; results for other file
                // names are ignored.
                if ((cachefile != null) && cachefile.equals(savingFileName)) {
                    broadcastSaved(cachefile);
                    saving = false;
                    savingFileName = "";
                    // A switchCacheFile request waits for this point. Once the save of the old
                    // file ends, whether saved, cancelled or failed, the queued file is loaded.
                    // Clearing the queue after loadCache keeps the same file from being loaded a
                    // second time.
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if (CANCELLED.equals(action)) {
                // Cache save was cancelled
                final String cachefile = intent.getStringExtra(EXTRA_FILENAME);
                if ((cachefile != null) && cachefile.equals(savingFileName)) {
                    broadcastCancelled(cachefile);
                    saving = false;
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if (ERROR.equals(action)) {
                // Some sort of error occured.
                final String cachefile = intent.getStringExtra(EXTRA_FILENAME);
                if ((cachefile != null) && cachefile.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }
}
