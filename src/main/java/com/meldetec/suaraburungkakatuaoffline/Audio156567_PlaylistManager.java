/*
 * Background service that loads, expands and saves a playlist, one request at a time. Requests
 * arrive as intents whose action strings select the work, and IntentService runs them in order on
 * a worker thread. A cancel intent is caught in onStartCommand on the main thread and sets flags
 * that the worker checks. The playlist being worked on lives in the static currentPlaylist, so a
 * load must come before an expand or a save. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, where the static is* helpers read it, and ends with a result
 * broadcast.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Only one intent is handled at a time, so loadPlaylist, the expand branch and savePlaylist never
 * overlap within one instance.
 */
public class Audio156567_PlaylistManager
        extends IntentService {

    /**
     * Shared across service instances and callers. It is set before each LOADED or EXPANDED
     * broadcast and read by expand and save, so receivers of those broadcasts can fetch it through
     * getCurrentPlaylist.
     */
    private static Playlist    currentPlaylist           = null;

    // Settings for managing the saved playlist and its status
    static private final String PLAYLIST_STATUS_PREFS_NAME = "com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name.
     */
    static private final String PLAYLIST_STATUS_KEY        = "STATUS";

    // Broadcast messages sent by the playlist manager
    static public final  String ACTION_PLAYLIST_ERROR      = "com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.ERROR";
    /**
     * Every result broadcast carries CATEGORY_DEFAULT. ERROR and NOT_LOADED include EXTRA_STATUS;
     * LOADED and SAVED carry the filename, and EXPANDED carries the playlist id.
     */
    static public final  String ACTION_PLAYLIST_EXPANDED   = "com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static public final  String ACTION_PLAYLIST_LOADED     = "com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static public final  String ACTION_PLAYLIST_NOT_LOADED = "com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static public final  String ACTION_PLAYLIST_SAVED      = "com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Messages that drive the playlist manager
    static public final  String ACTION_CANCEL_OPERATION = "com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.action.CANCEL";
    /**
     * CANCEL is handled in onStartCommand; the other three actions are processed in
     * onHandleIntent.
     */
    static public final  String ACTION_EXPAND_PLAYLIST  = "com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.action.EXPAND";
    static public final  String ACTION_LOAD_PLAYLIST    = "com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.action.LOAD";
    static public final  String ACTION_SAVE_PLAYLIST    = "com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.action.SAVE";

    // Constants for interpreting the ERROR broadcast message
    static public final String EXTRA_FILENAME = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME";
    static public final  String EXTRA_PLAYLIST_ID = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.PLAYLIST_ID";
    static public final String EXTRA_STATUS = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.STATUS";

    // Extras read from the incoming actions
    static public final String EXTRA_DESCRIPTIONS_RES_ID  = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource ids of four string arrays used by EXPAND. Their default of 0 is not a valid
     * resource id, so getStringArray throws Resources.NotFoundException when one is missing.
     */
    static public final String EXTRA_FILES_RES_ID         = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Read by LOAD. It defaults to 86400000 ms (24 hours), and zero or a negative value turns the
     * age check off.
     */
    static public final String EXTRA_MAX_AGE_MILLISECS    = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static public final String EXTRA_TITLES_RES_ID        = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID   = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // The current status of the playlist
    private volatile PlaylistStatus       status               = PlaylistStatus.UNKNOWN;

    // State tracking variables for loading, expanding, and saving playlists
    private volatile boolean               cancelRequested      = false;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread. cancelRequested is never cleared, so
     * once set it affects every later request in this instance.
     */
    private volatile Playlist.PlaylistFile     playlistStore        = null;
    private volatile Playlist.PlaylistBuilder playlistExpander     = null;

	/* ========================================================================
	 * Properties
	 * ======================================================================== */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Reads the saved playlist status from persistent storage. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(
                PLAYLIST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(PLAYLIST_STATUS_KEY)) {
            final String name = preferences.getString(PLAYLIST_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf maps the stored name back to the enum. setStatus stores
            // PlaylistStatus.name(), and a name matching no constant would throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /* ========================================================================
     * Private utility functions
     * ======================================================================== */

	/**
	 * Broadcasts an error message with the current status.
	 *
	 * @param filename the playlist file name, may be null
	 * @param playlistId the playlist id, may be null
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field at send time, so every caller sets the error status before
        // calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

		sendBroadcast(broadcast);
	}

    /**
     * These helpers read the persisted status, not a live service, so they report the last status
     * written even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /* ========================================================================
     * Service implementation
     * ======================================================================== */

    public Audio156567_PlaylistManager() {
		super("Audio156567_PlaylistManager");
	}

	/* ========================================================================
	 * Life cycle methods
	 * ======================================================================== */

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
        super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)
                && (this.playlistStore.isReading() || this.playlistStore.isWriting())) {
            // A save in progress is left to finish; an active read or write in any other state is
            // told to cancel.
            this.playlistStore.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
        }
        if ((this.playlistExpander != null) &&
                (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            // The expander is cancelled whether it has started or is still pending.
            this.playlistExpander.cancel();
        }

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // The status is stored before any work, so the is* helpers see LOADING while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

				// Get the filename and maximum age of the playlist from the
                // intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // An empty or missing filename fails at once with ERROR_LOADING, without touching
                // the file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);

                    // Return the playlist
                    if (cancelRequested
                            || ((playlistStore != null) && (playlistStore.isCancelled()))
                            || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        // Cancellation wins over a loaded result. If a cancel arrived, or the
                        // store or expander reports cancelled, the playlist is dropped and
                        // CANCELLED_LOADING is reported.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
						if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before sending, so receivers can read it
                            // right away. The status stays FRESH, as set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcast);
						}
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, LOADING after an abort, or FRESH if read returned null.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcast);
                    }
                }
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                final Playlist current = currentPlaylist;
                String playlistId = null;
                // Expanding needs a playlist already loaded into currentPlaylist. Without one it
                // fails with ERROR_EXPANDING and no ids in the broadcast.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = current.id;

                    // Get track data and other resource IDs from the intent
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is true and the filename is not empty. A
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist
                    Playlist expanded = null;
                    final Resources resources = this.getResources();
                    // A cancel received before this point ends the request without building
                    // anything.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if ((current != null) && (resources != null)) {
                        // The builder is kept in a field so that a cancel from onStartCommand or
                        // onDestroy can stop it while addTracks runs.
                        this.playlistExpander = new Playlist.PlaylistBuilder(current.id,
                                current.name);
                        if (this.playlistExpander != null) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carry the current playlist's properties over to the builder
                            this.playlistExpander.versionCode = current.versionCode;
                            this.playlistExpander.playlistVersion = current.playlistVersion;
                            this.playlistExpander.versionName = current.versionName;
                            this.playlistExpander.timestamp = current.timestamp;

                            // Expand the playlist
                            expanded = this.playlistExpander.addTracks(
                                    filenames, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Return the expanded playlist
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        // A builder cancelled mid-expansion is reported as CANCELLED_EXPANDING,
                        // even if build() returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast
                            // goes out.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            sendBroadcast(broadcast);
						}

                        // If requested, save the playlist to persistent storage
                        if (saveAfterExpanding) {
                            // The save runs in this same worker call, after the EXPANDED
                            // broadcast. It resets the status to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // A null result from the builder without cancellation is reported as
                        // ERROR_EXPANDING, with the playlist id.
                        broadcastError(null, playlistId);
                    }
                }
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

				// Get the filename from the intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
				// filename ends in ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_OPERATION.equals(action)) {
			}
		}
	}

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If a cancel operation message was received, attempt to cancel any
        // loading or expanding that may be in progress
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread before the intent is queued, so it can reach a load or
            // expand already in progress on the worker.
            if (ACTION_CANCEL_OPERATION.equals(action)) {
                this.cancelRequested = true;
                if (this.playlistStore != null) {
                    this.playlistStore.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // stopSelf asks the service to stop, which leads to onDestroy and its own cancel
                // checks. super.onStartCommand below still queues this intent, and onHandleIntent
                // does nothing for a CANCEL action.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

	/**
     * Loads a playlist from persistent storage.
     *
	 * @param filename
	 * @param maxAge
	 * @return The loaded playlist, null if it couldn't be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Try to load the saved playlist
		Playlist result = null;
		// The store is put in the field before opening, so a cancel can set its stopMode during
		// the open or the read.
		this.playlistStore = new Playlist.PlaylistFile();
		if (this.playlistStore != null) {
			try {
				// The time is taken before opening, so the age is measured from the start of the
				// request.
				final long currentTime = System.currentTimeMillis();
                this.playlistStore.open(this, filename);

				// A cancelled or aborted open leaves the result null and the status at LOADING.
				if (this.playlistStore.isCancelled() || this.playlistStore.isAborted()) {
					// cancelled or aborted, so don't do any more processing
				} else if (!((maxAge > 0) && ((currentTime - this.playlistStore.savedTime < 0) || (currentTime
                        - this.playlistStore.savedTime > maxAge)))) {
					// Reached when maxAge is zero or negative, or when savedTime lies within the
					// last maxAge ms and not in the future. Example: with maxAge 86400000, a save
					// made 7200000 ms ago is read, while one made 90000000 ms ago, or one dated
					// after now, becomes STALE.
					result = this.playlistStore.read(this);
                    // FRESH is set even if read returns null.
                    setStatus(PlaylistStatus.FRESH);
				} else {
                    // Playlist not loaded because it was stale (too old)
                    setStatus(PlaylistStatus.STALE);
				}
            } catch (FileNotFoundException fnfe) {
                // Playlist not loaded because it wasn't found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				// FileNotFoundException is an IOException, so its catch must stay first; any other
				// I/O error is printed and becomes ERROR_LOADING.
				e.printStackTrace();
                // Playlist not loaded because an error occurred while loading it
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

    private void savePlaylist(Playlist playlist, String filename) {
        // Every path that does not reach the return below, whether from bad arguments or an
        // IOException, ends in ERROR_SAVING with the filename broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new store wraps the playlist and replaces any earlier one in playlistStore.
            this.playlistStore = new Playlist.PlaylistFile(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);

                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first for broadcasts built in this instance. commit() then writes
        // synchronously, so the is* helpers read the new value as soon as this returns.
        this.status = status;

        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

}
