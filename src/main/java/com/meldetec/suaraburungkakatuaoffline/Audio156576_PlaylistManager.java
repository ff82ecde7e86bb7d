/*
 * Runs playlist loading, saving and expansion on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through broadcasts. The playlist lives in a static
 * field shared with the app. Each PlaylistStatus change is kept in a field for broadcast extras
 * and also persisted to SharedPreferences, which the static status checks read. LOAD reads a saved
 * file unless it is too old, EXPAND rebuilds the current playlist from four string-array resources
 * and may then save it, and SAVE writes the current playlist. CANCEL is handled in onStartCommand
 * on the main thread so it can stop the file helper and builder mid-job.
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

public class Audio156576_PlaylistManager extends IntentService {
	
	static final String activityName = "Audio156576";
	static final String serviceName = activityName + ".PlaylistManager";

	public static final String ACTION_LOAD = "com.meldetec.suaraburungkakatuaoffline." + serviceName + ".action.LOAD";
	public static final String ACTION_SAVE = "com.meldetec.suaraburungkakatuaoffline." + serviceName + ".action.SAVE";
	public static final String ACTION_EXPAND = "com.meldetec.suaraburungkakatuaoffline." + serviceName + ".action.EXPAND";
	public static final String ACTION_CANCEL = "com.meldetec.suaraburungkakatuaoffline." + serviceName + ".action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BROADCAST = "com.meldetec.suaraburungkakatuaoffline." + activityName + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.meldetec.suaraburungkakatuaoffline." + activityName + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.meldetec.suaraburungkakatuaoffline." + activityName + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.meldetec.suaraburungkakatuaoffline." + activityName + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST = "com.meldetec.suaraburungkakatuaoffline." + activityName + ".PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preference file that holds only the status string; every write comes from setStatus as a
	 * PlaylistStatus name, so getStatus can parse it back with valueOf.
	 */
	private static final String PREFS_NAME = "com.meldetec.suaraburungkakatuaoffline." + serviceName;
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static so the playlist outlives this service instance; SAVE and EXPAND read it, and
	 * broadcastPlaylist replaces it after each successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status set here; broadcasts report this value, while the static
	 * getters read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Audio156576_PlaylistManager() {
		super("Audio156576_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXPANDING makes both isLoading and isSaving return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Intents reach onHandleIntent one after another, so a CANCEL handled there would only run
	 * after the current job; here it sets the flag and stops the file helper and builder at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by super, but onHandleIntent matches no branch for it
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					
					playlist = loadPlaylist(filename, maxAgeMS);
					
					// Cancellation is checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING and drops any playlist that was read.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							broadcastPlaylist(playlist, filename, true);
						}
						else {
							// A null playlist without cancellation leaves STALE, NOT_FOUND or
							// ERROR_LOADING as the status, or LOADING when the file helper stopped
							// early; the status extra lets receivers tell these apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever playlist is in the static field; savePlaylist turns a null
				// playlist or missing filename into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// The id is captured up front so every later error broadcast in this branch
					// can name the playlist.
					final String playlistId = currentPlaylist.id;
					// Each resource ID defaults to 0 when absent; all four must name string-array
					// resources, because getStringArray throws Resources.NotFoundException for an
					// ID it cannot find.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename other than empty; a null filename
					// passes this test and later ends in ERROR_SAVING from savePlaylist.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						String playlistName = currentPlaylist.name;
						Resources res = getResources();
						if (res != null) {
							// The builder is kept in a field so a CANCEL or onDestroy can stop it
							// while addTracks or build is running.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, playlistName);
							if (expander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// Copying these fields keeps the expanded playlist's versions and
								// timestamp equal to the playlist it replaces.
								expander.versionCode = currentPlaylist.versionCode;
								expander.playlistVersion = currentPlaylist.playlistVersion;
								expander.versionName = currentPlaylist.versionName;
								expander.timestamp = currentPlaylist.timestamp;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation wins over a null result, so a cancelled build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// The EXPANDED broadcast goes out, and replaces currentPlaylist, before
						// any save, so receivers get the new playlist even if the save then ends
						// in ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylist(playlist, filename, false);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes through a PlaylistFile kept in fileLoader so it can be stopped; success sets SAVED
	 * and broadcasts the filename, while a null playlist, a null or empty filename or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Opens the file and reads the playlist only when the helper is neither cancelled nor aborted
	 * and its savedTime is within maxAgeMS; otherwise it returns null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		final long now = System.currentTimeMillis();
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				fileLoader.open(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.isAborted()) {
					final long elapsedMS = now - fileLoader.savedTime;
					
					// With the one-day default of 86400000 ms, a file saved 90000000 ms ago is
					// stale; a negative age, from a savedTime after now, is stale too, and
					// maxAgeMS of 0 or less turns the check off.
					boolean stale = (maxAgeMS > 0 && (elapsedMS < 0 || elapsedMS > maxAgeMS));
					if (stale) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = fileLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status field, so callers set the failing status before calling; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Replaces currentPlaylist with the given one; a load broadcast carries the filename and an
	 * expansion broadcast carries the playlist id.
	 */
	private void broadcastPlaylist(Playlist playlist, String filename, boolean loaded) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(loaded ? PLAYLIST_LOADED_BROADCAST : PLAYLIST_EXPANDED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			if (loaded) {
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			else {
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			}
			sendBroadcast(broadcastIntent);
		}
	}
	
	@Override
	public void onDestroy() {
		// The file helper is told to cancel only when the status is not SAVING, so a save under
		// way is left to finish; a running or pending builder is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting())) {
				fileLoader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
