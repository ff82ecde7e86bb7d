package com.meldetec.suaraburungkakatuaoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service class that manages operations related to a playlist, ensuring that
 * they don't block the UI.
 * 
 * This class currently allows to:
 * <ul>
 * <li><b>ACTION_LOAD_PLAYLIST</b>: deserialize a Playlist from storage and broadcast
 * a {@link #BROADCAST_PLAYLIST_LOADED} or {@link #BROADCAST_PLAYLIST_NOT_LOADED}
 * message when the operation finishes.</li>
 * <li><b>ACTION_SAVE_PLAYLIST</b>: serialize the current playlist to storage and broadcast
 * a {@link #BROADCAST_PLAYLIST_SAVED} or {@link #BROADCAST_PLAYLIST_ERROR}
 * message when the operation finishes.</li>
 * <li><b>ACTION_EXPAND_PLAYLIST</b>: create a new Playlist from the current playlist
 * and the given resource arrays, optionally serializing it to storage. Send
 * {@link #BROADCAST_PLAYLIST_EXPANDED}
 * when the operation finishes</li>
 * </ul>
 */
public class Audio156577_PlaylistManager extends IntentService {

	/** Message constants */
	private static final String PACKAGE = "com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE + ".action.";
	private static final String BROADCAST_PREFIX = PACKAGE + ".broadcast.";
	/**
	 * Extras use their own prefix, separate from PACKAGE, so senders and receivers should use
	 * these constants rather than rebuilding the keys.
	 */
	private static final String EXTRA_PREFIX = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.";
	/**
	 * readStatus and updateStatus must use the same preferences file and key, or the status checks
	 * would read a different file.
	 */
	private static final String SHARED_PREFS_NAME = PACKAGE;
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";

	/** Broadcastable actions */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX
			+ "ERROR";

	/**
	 * Intent extra to transmit messages and numeric data
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";;
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/** Intent actions */
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX
			+ "LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX
			+ "EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX
			+ "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/** Default value for the maximum age of a serialized playlist */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 24L * 60L * 60L * 1000L; // 24
																					// hours

	/** Status of the current operation (if any) */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Last loaded playlist */
	private static Playlist currentPlaylist = null;

	/** Storage interface */
	private volatile Playlist.PlaylistFile playlistStorage = null;

	/** Expansion interface */
	private volatile Playlist.PlaylistBuilder expander = null;

	/** Used to cancel a long-running operation */
	private volatile boolean cancelRequested = false;



	/**
	 * Creates the service, naming its worker thread after the class.
	 */
	public Audio156577_PlaylistManager() {
		// The name is used for the single worker thread that processes intents in arrival order.
		super(Audio156577_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Static access to the last Playlist instance. If you need a
	 * copy, just make it once you get this object.
	 * 
	 * @return the last Playlist instance loaded, expanded or set, or null if
	 *         nothing was set yet.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives any single service instance within the process. Callers
		// share this one object.
		return currentPlaylist;
	}

	/**
	 * Auxiliary method to load a Playlist instance from storage if the
	 * file exists and it is fresh.
	 * 
	 * @param filename
	 *            the name of the serialized file
	 * @param maxAgeInMilliSecs
	 *            the max age of the file in milliseconds. If zero or a negative
	 *            value is passed, the file will always be loaded.
	 * @return the playlist recovered from file, or null if the file was not
	 *         found/recovered
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist ply = null;

		// try to create and recover the file...
		playlistStorage = new Playlist.PlaylistFile();

		if (playlistStorage != null) {
			try {
				// tell when we started the operation
				long now = System.currentTimeMillis();

				// try to open and read the file into memory...
				playlistStorage.open(this,
						filename);

				// only continue if we were not stopped by some other thread...
				if (!playlistStorage.isCancelled()
						// and only if we were not interrupted
						&& !playlistStorage.isAborted()) {
					// had we updated the file recently?
					long age = now - playlistStorage.savedTime;
					// Zero or negative max age means any file is accepted. A timestamp in the
					// future gives a negative age and counts as stale. Example: with the default
					// of 86,400,000 ms, a file written 25 hours ago has age 90,000,000 and is
					// STALE.
					if (maxAgeInMilliSecs <= 0 || (age >= 0 && age <= maxAgeInMilliSecs)) {
						// yes?, then deserialize it!
						ply = playlistStorage.read(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						// no, fail!
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// the expected file does not exist... fail
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// can't read the file... fail
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// When the read was cancelled or interrupted, this returns null without updating the
		// status, so LOADING stays persisted.
		return ply;
	}

	/**
	 * Reads the persisted status, so any component can query it, including after the instance that
	 * wrote it was destroyed.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist ply) {
		// Replaces the shared instance seen by getCurrentPlaylist and by later save and expand
		// actions.
		currentPlaylist = ply;
	}

	
	/**
	 * Serialize a playlist to storage.
	 * 
	 * @param ply
	 *            the Playlist instance to serialize
	 * @param filename
	 *            the name of the file to write
	 */
	private void savePlaylist(Playlist ply, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to the
		// error broadcast below.
		if (ply != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistFile(ply);
			if (playlistStorage == null) {
				return;
			}
			try {
				// write as a serialized blob...
				playlistStorage.save(
						this, filename);
				updateStatus(PlaylistStatus.SAVED);

				// broadcast success
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(Audio156577_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME,
						filename);
				sendBroadcast(broadcastIntent);
				// Returns here so that a successful save does not also send the error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here; broadcastError adds it only when it is non-null.
		broadcastError(filename, null);
	}


	/**
	 * Auxiliary method to update the status and store it in case the instance
	 * gets destroyed (by the system, for instance if it needs to free up
	 * memory).
	 * 
	 * @param newStatus
	 *            the new status enum value
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// have the current instance always accessible...
		status = newStatus;

		// save the status in case the instance gets destroyed
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_STATUS, status.name());
				// commit() writes synchronously on the worker thread, so the new status is stored
				// before any broadcast that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Auxiliary method to send an error as a broadcastable event.<br/>
	 * The current status is automatically transmitted as a packed extra.<br/>
	 * The caller can optionally transmit the filename and/or the playlist id.
	 * 
	 * @param filename
	 *            the optional name of the file which was being worked on
	 * @param playlistId
	 *            the optional id of the playlist which was being worked on.
	 */
	private void broadcastError(String filename, String playlistId) {

		// broadcast an error as a broadcastable action
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(Audio156577_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		// what's the current status when the error happened?
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null) {

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {

			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		sendBroadcast(broadcastIntent);

	}

	/**
	 * These helpers reflect the last persisted status, not whether a worker is actually running
	 * right now.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// unless we are saving, ask a running storage operation to stop
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left running; only reads and other writes are asked to cancel.
			if (playlistStorage != null) {
				if (playlistStorage.isReading()
						|| playlistStorage.isWriting()) {
					playlistStorage.stopMode = 
							Playlist.PlaylistFile.StopMode.CANCEL;
				}
			}
		}

		// ask a running expansion to stop
		if (expander != null) {
			// Pending expansions are cancelled as well as running ones, so a queued build does not
			// start after destruction.
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * The intent determines what's actually executed..
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// only attempt to execute anything if we have a valid intent
		if (intent != null) {
			final String action = intent.getAction();

			// is the operation any of the ones we support?
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				// get the filename and compute the freshness limit

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS_DEFAULT);

				// before trying to do anything,
				// ensure that we have valid parameters
				if (filename != null && !"".equals(filename)) {
					// load the file, and only use it if we haven't been
					// cancelled and no operation was cancelled
					Playlist loadedPlaylist = loadPlaylist(filename,
							maxAgeInMillisecs);
					// The load counts as cancelled if the cancel action arrived, or if the storage
					// or the expander reports cancellation.
					if (!cancelRequested
							&& (playlistStorage == null || !playlistStorage
									.isCancelled())
							&& (expander == null || !expander
									.isCancelled())) {
						// A null result covers STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS
						// tells receivers which one happened.
						if (loadedPlaylist != null) {
							// can the playlist manager use it?
							if (loadedPlaylist != null) {
								// yes?, then tell everybody
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(Audio156577_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is replaced before the broadcast goes out, so
								// receivers that call getCurrentPlaylist get the new instance.
								currentPlaylist = loadedPlaylist;

								// mark the filename of the loaded playlist
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// if not, say so
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Audio156577_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// what's the current status when the operation
							// stopped?
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());

							// note that the broadcast returns the filename and
							// status to allow the caller to show a meaningful
							// message
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// tell the receiver the operation was cancelled
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				// invalid parameters fail without even trying to do anything
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Takes a local snapshot of the static field, so a concurrent setCurrentPlaylist
				// cannot swap the playlist halfway through the expansion.
				Playlist ply = currentPlaylist;
				if (ply != null) {
					// Kept for the error broadcasts, which still need the id once the expansion
					// has failed.
					String plyId = ply.id;

					// Each resource ID extra must be supplied. The default 0 is not a valid
					// resource ID, so getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);				
					// A null filename still passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean mustSaveAsWell = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false));
					Playlist expandedPlaylist = null;

					// was the service asked to cancel?
					if (cancelRequested) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ply.id);
						return;
					} else if (ply != null) {
						// build the expanded playlist from the resources
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(ply.id, ply.name);
							if (expander != null) {
								String[] files;
								files = resources
										.getStringArray(filesResId);
																	
								String[] titles;
								titles = resources
										.getStringArray(titlesResId);
								
								String[] descriptions;
								descriptions = resources
										.getStringArray(descriptionsResId);
								
								String[] trackTypes;
								trackTypes = resources
										.getStringArray(trackTypesResId);

								// copy the remaining playlist attributes
								// into the builder
								expander.versionCode = ply.versionCode;
								expander.playlistVersion = ply.playlistVersion;
								expander.versionName = ply.versionName;
								expander.timestamp = ply.timestamp;
								
								expandedPlaylist = expander
										.addTracks(files,
										titles, descriptions, trackTypes
												)
										.build();
							}
						}
					}

					// ensure that we have not been cancelled
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plyId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						// if so, we can notify the whole system
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Audio156577_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is replaced before broadcasting, for the same reason as
							// after a load.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// we can save it if the save flag was set and the filename
						// was not empty
						if (mustSaveAsWell) {
							// Saving starts only after the EXPANDED broadcast, so the status then
							// moves on to SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// if the playlist is invalid, 
						// just get out of there...
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plyId);
					}
				} else {
					// there is no playlist to expand
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else {
				if (ACTION_SAVE_PLAYLIST.equals(action)) {
					// If no playlist was loaded or expanded yet, savePlaylist gets null and
					// reports ERROR_SAVING.
					updateStatus(PlaylistStatus.SAVING);

					// to save the current playlist we barely need a filename...
					savePlaylist(currentPlaylist, intent
							.getStringExtra(EXTRA_FILENAME));
				} else if (ACTION_CANCEL.equals(action)) {
					// nothing to do here, cancellation is handled in onStartCommand
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// before anything, check whether the intent we just received
		// is actually a cancellation one. Such thing would force the
		// service to stop ASAP.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread, while queued intents are handled one at a
			// time on the worker thread. Setting the flags here reaches an operation that is
			// already running, instead of waiting behind it in the queue.
			cancelRequested = true;
			// ask whoever is working on a playlist to stop as soon as possible
			if (playlistStorage != null) {
				playlistStorage.stopMode = 
						Playlist.PlaylistFile.StopMode.CANCEL;
			}

			// ask whoever is performing an expansion to stop ASAP
			if (expander != null) {
				expander.cancel();
			}

			// Stopping triggers onDestroy, which asks the storage and the expander to stop again.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
