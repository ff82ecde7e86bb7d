/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. The requests share one static playlist: LOAD and
 * EXPAND replace it, EXPAND and SAVE read it, and EXPAND can go on to save. Every status change is
 * kept in a field and also written to shared preferences, so other components can poll progress
 * through the static query methods. A CANCEL intent is handled on the main thread in
 * onStartCommand, which flags the running file or builder so the worker ends its current request
 * as cancelled.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio156570_PlaylistManager
extends IntentService {
    /**
     * Shared by every instance and by callers of getLoadedPlaylist and setLoadedPlaylist. A
     * successful LOAD or EXPAND replaces it before broadcasting, and SAVE writes whatever it
     * holds.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Nothing resets it, so later LOAD and EXPAND requests handled by the same instance also end
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The current builder and file are kept in fields so that onStartCommand and onDestroy, on
     * another thread, can stop them. Each stays after its request ends until the next request
     * replaces it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status;

    public Audio156570_PlaylistManager() {
        super("Audio156570_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist only when the opened file is neither cancelled nor aborted and its age
     * passes the maxAge test. The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
     * stays as the caller left it when the file reports cancelled or aborted.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                this.playlistFile.open(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isAborted()) {
                    long age = now - this.playlistFile.savedTime;
                    // A maxAge of zero or less turns the check off. With the default of 86400000
                    // ms, a file saved 25 hours ago has age 90000000 and is STALE, and a savedTime
                    // in the future gives a negative age, which is STALE too.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistFile.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename before any file is created. On success
     * it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. An IOException falls through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Stored in the field so that a CANCEL intent can stop the write. onDestroy leaves it
        // alone while the status is SAVING.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(intent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the field first, so a broadcastError that follows reports this status, then persists
     * the enum name for getStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // commit writes synchronously, so a getStatus call that follows sees the new value.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Works from any context, even when the service is not running, and gives UNKNOWN when nothing
     * is stored. The stored string must be a PlaylistStatus name, as setStatus writes it, because
     * valueOf throws on anything else.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Callers set the status first, because the STATUS extra carries the current field. The
     * FILENAME and PLAYLIST_ID extras are added only when non-null, so receivers must handle their
     * absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio156570_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio156570_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio156570_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio156570_PlaylistManager.loadedPlaylist = playlist;
    }

    public void onCreate() {
        super.onCreate();
    }

    /**
     * A file read or write is flagged to cancel only when the status is not SAVING, so a save in
     * progress is left to finish. A running or pending builder is always cancelled.
     */
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isReading() || this.playlistFile.isWriting())) {
            this.playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each LOAD, EXPAND and SAVE branch first sets a starting status,
     * so the polling helpers report work in progress, and then ends with one outcome broadcast;
     * EXPAND may add the broadcast of a following save.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms, which is 24 hours, when the intent carries no max age.
            long maxAge = intent.getLongExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Cancellation can come from the flag, from the file, or from a builder left over from
            // an earlier EXPAND in this instance. Any of them discards the loaded playlist and
            // replaces the status loadPlaylist set with CANCELLED_LOADING.
            if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(loadedIntent);
                    return;
                }
                // A null playlist lands here, and the STATUS extra tells why: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the file reported an abort.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(notLoadedIntent);
                return;
            }
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
        }
        if ("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so the expansion works on one playlist even if the static field is
            // replaced meanwhile. Without a loaded playlist the request ends as ERROR_EXPANDING
            // with neither a FILENAME nor a PLAYLIST_ID extra.
            Playlist source = loadedPlaylist;
            if (source != null) {
                String playlistId = source.id;
                int filesResId = intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off even when the flag extra is true.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                // A CANCEL that arrived earlier stops the request here, before any resource array
                // is read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the field before the long work starts, so a CANCEL can reach
                        // it. The version fields are copied from the source so the expanded
                        // playlist keeps them.
                        this.playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.versionCode = source.versionCode;
                            this.playlistExpander.playlistVersion = source.playlistVersion;
                            this.playlistExpander.versionName = source.versionName;
                            this.playlistExpander.timestamp = source.timestamp;
                            expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Tested before the null check, so a cancelled build reports CANCELLED_EXPANDING
                // rather than ERROR_EXPANDING.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                // When a save follows, savePlaylist moves the status on to SAVING and then to
                // SAVED or ERROR_SAVING, so EXPANDED does not remain the persisted status.
                this.setStatus(PlaylistStatus.EXPANDED);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                loadedPlaylist = expanded;
                expandedIntent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                this.sendBroadcast(expandedIntent);
                if (!saveAfterExpanding) return;
                this.savePlaylist(expanded, filename);
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        // Saves whatever the static playlist holds, whether it came from LOAD, EXPAND or
        // setLoadedPlaylist. With no playlist or no filename the request ends as ERROR_SAVING.
        if ("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME"));
            return;
        }
        // onStartCommand has already acted on a CANCEL intent, so nothing is left to do here, and
        // unknown actions are ignored the same way.
        if (!"com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.action.CANCEL".equals(action)) return;
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued. This lets a CANCEL
     * take effect while the worker is still inside an earlier onHandleIntent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // Every intent, CANCEL included, is still passed on so the base class queues it for the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
