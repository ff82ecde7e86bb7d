/*
 * An IntentService that reads a saved playlist file, rebuilds the in-memory playlist with tracks
 * taken from string-array resources, and writes a playlist to a file, reporting each outcome as a
 * broadcast. onHandleIntent runs the LOAD, EXPAND and SAVE requests one at a time on the worker
 * thread. onStartCommand acts on CANCEL at once on the main thread by setting flags on the active
 * loader and builder. Each status change is kept in a volatile field and also written to private
 * SharedPreferences, so the static isXxx helpers can query it from other components. The loaded or
 * expanded playlist sits in a static field; EXPAND reads it, so a LOAD or setCurrentPlaylist must
 * come first.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio156574_PlaylistManager extends IntentService
{
	/* Actions */
	
	private static final String ACTION_CANCEL = "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.action.SAVE";
	
	
	/* Broadcasts */
	
	private static final String ACTION_PLAYLIST_LOADED = "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_ERROR = "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.ERROR";
	
	
	/* Extras */
	
	private static final String EXTRA_FILES_RES_ID = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.STATUS";
	/**
	 * The value is in milliseconds. LOAD uses 24 hours if the extra is absent, and a value of zero
	 * or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";


	/**
	 * setStatus writes the key "STATUS" into this preferences file and getStoredStatus reads it
	 * back, so both must use the same name.
	 */
	private static final String PREFS_NAME = "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager";
	

	/**
	 * This is static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist. It is replaced only after a successful load or
	 * expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The worker thread writes these fields and the main thread reads them in onStartCommand and
	 * onDestroy, so volatile lets a cancel reach the object currently in use.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	
	/**
	 * This is the in-memory copy of the last status written. broadcastError and the not-loaded
	 * broadcast read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only a CANCEL intent sets this flag. LOAD checks it before broadcasting, and EXPAND checks
	 * it before building starts.
	 */
	private volatile boolean cancelled = false;
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the read playlist only when the file opens and is fresh enough; a stale, missing,
	 * unreadable, cancelled or aborted file gives null. For example, with maxAgeMillis 86,400,000
	 * and a file saved 25 hours ago, age is 90,000,000, so the status becomes STALE and nothing is
	 * read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		
		if (loader != null)
		{
			try
			{
				// The time is taken before open, so time spent opening the file does not count
				// toward the age.
				long currentTimeMillis = System.currentTimeMillis();

				loader.open(this, filename);
				
				// If open was cancelled or aborted, no status is set here, so LOADING stays in
				// place and null is returned.
				if (!loader.isCancelled() && !loader.isAborted())
				{
					long age = currentTimeMillis - loader.savedTime;
					
					// A negative age means the saved time is later than now, and it is treated as
					// stale as well.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{						
						playlist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass and would otherwise be swallowed as a general error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the persisted status, or UNKNOWN if none was ever stored. It needs only a context,
	 * not a running service.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper callerContext)
	{
		PlaylistStatus pmStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = callerContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				// The stored string is the name() of a value that setStatus wrote, which is why
				// valueOf can map it back.
				pmStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return pmStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. A successful save sets SAVED and broadcasts PLAYLIST_SAVED with the filename, and
	 * an IOException falls through to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistFile(playlist);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent newIntent = new Intent();
				newIntent.setAction(ACTION_PLAYLIST_SAVED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(EXTRA_FILENAME, filename);
				
				sendBroadcast(newIntent);
				
				// Returning here skips the error status and broadcast below.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStoredStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first, because the broadcast copies whatever status holds at this
	 * point.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast an error carrying the current status
		
		Intent newIntent = new Intent();
		newIntent.setAction(ACTION_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(newIntent);
	}
	
	static boolean isExpanding(ContextWrapper callerContext)
	{
		return getStoredStatus(callerContext) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the persisted value, so they reflect the last setStatus from any instance
	 * rather than this object's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper callerContext)
	{
		PlaylistStatus pmStatus =  getStoredStatus(callerContext);
		
		return pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper callerContext)
	{
		PlaylistStatus pmStatus =  getStoredStatus(callerContext);
		
		return pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio156574_PlaylistManager()
	{
		super("Audio156574_PlaylistManager");
	}
	
	@Override
    public void onCreate()
	{
        super.onCreate();
    }

	/**
	 * A loader that is reading or writing gets the CANCEL stop mode, and a pending or running
	 * builder is cancelled before the service goes away.
	 */
	@Override
    public void onDestroy()
	{
		// Don't abort the loader if we are busy saving.
		
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
		{
			loader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
        super.onDestroy();
    }
	
	/**
	 * This runs on the worker thread, one queued intent at a time, and dispatches on the action
	 * string.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				Playlist playlist = null;
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// If we are cancelled we shouldn't broadcast the intent.

					if (!cancelled && (loader == null || !loader.isCancelled()))
					{
						// Make sure that the expander wasn't cancelled.

						if (expander == null || !expander.isCancelled())
						{
							if (playlist != null)
							{
								// if the playlist exists then broadcast a playlist loaded intent

								if (playlist != null)
								{
									Intent newIntent = new Intent();
									newIntent.setAction(ACTION_PLAYLIST_LOADED);
									newIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The static playlist is set before the broadcast, so
									// receivers can fetch it at once through getCurrentPlaylist.
									currentPlaylist = playlist;
									newIntent.putExtra(EXTRA_FILENAME, filename);

									sendBroadcast(newIntent);
								}
							}
							else
							{
								// Else broadcast an playlist not loaded intent

								Intent newIntent = new Intent();
								newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
								// ERROR_LOADING, or LOADING if the loader stopped after opening.
								newIntent.putExtra(EXTRA_STATUS, status.name());
								newIntent.putExtra(EXTRA_FILENAME, filename);

								sendBroadcast(newIntent);
							}
						}
						else
						{
							// expander keeps whatever builder the last EXPAND on this instance
							// created, so a cancelled builder also marks this load as
							// CANCELLED_LOADING.
							setStatus(PlaylistStatus.CANCELLED_LOADING);

							broadcastError(filename, null);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;
				Playlist playlist = null;
				Resources resources = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				// The static field is copied once, so a load that finishes mid-expansion does not
				// change the source used here.
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id;
					
					// All four ids must name string-array resources. A missing extra leaves 0,
					// which getStringArray cannot resolve.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then ends with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						resources = getResources();
						
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							
							if (expander != null)
							{					
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								
								// The version fields and timestamp are copied so the rebuilt
								// playlist keeps the source's version information.
								expander.versionCode = sourcePlaylist.versionCode;
								expander.playlistVersion = sourcePlaylist.playlistVersion;
								expander.versionName = sourcePlaylist.versionName;
								expander.timestamp = sourcePlaylist.timestamp;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					// Cancellation is checked before the result, so a playlist from a cancelled
					// builder is discarded even if build returned one.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							// If the playlist was expanded then broadcast a playlist expanded intent
							
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							sendBroadcast(newIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers see the
						// expansion first and then either PLAYLIST_SAVED or an error carrying
						// ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// We couldn't expand the playlist so broadcast an error
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// In this branch filename is still null, because it is read only when a source
					// playlist exists, so the error carries just the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// There is no playlist to expand so broadcast an error
					
					broadcastError(filename, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever currentPlaylist holds; if that is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel reaches the loader
	 * and builder without waiting behind queued work. The super call still queues the CANCEL
	 * intent, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
				
				if (expander != null)
					expander.cancel();
				
				// Stopping the service leads to onDestroy, which cancels any loader or builder
				// that is still active.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
}
