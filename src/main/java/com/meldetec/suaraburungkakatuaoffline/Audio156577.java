/*
 * Presents one fixed playlist of audio tracks in a RecyclerView, with a player bar, and drives
 * playback by sending intents to a bound AudioService. The playlist is either built directly from
 * resource arrays in onCreate, or requested from Audio156577_PlaylistManager; in that case
 * PlaylistManagerReceiver installs the loaded or expanded result. onStart binds the audio and
 * cache services and registers four broadcast receivers, and onStop undoes all of it, so every
 * start/stop cycle rebinds from scratch. Most controls first ask isPlayingCurrentPlaylist()
 * whether the service is playing this activity's playlist, and only then act on the service;
 * otherwise they work on the local playlist. Setting a ringtone from the context menu passes
 * through the write-settings screen and then the storage permission, with pendingRequestCode and
 * pendingTrackIndex carrying the request across those steps and across recreation.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both track callbacks of
 * AudioListAdapter; refreshTrackList hands this instance to the adapter for all three roles.
 */
public class Audio156577 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener { 

	private static boolean isFirstRun = true;
	/**
	 * Static, so one checker is shared by every instance of the activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private static ParentChecker parentReachability = new ParentChecker();
	
	// Audio track information
	private Playlist playlist;
	/**
	 * Dropped to null by clearCacheStore when the cache service disconnects.
	 */
	private CacheStore cacheStore;
	/**
	 * Reference obtained from the binder in cacheServiceConnection; the context-menu cache actions
	 * and CacheSyncTask read it, and some of them fall back to starting AudioCacheService by
	 * intent while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set from bindService's return value in onStart and again on connection; onStop uses it to
	 * decide whether to unbind the cache connection.
	 */
	private boolean cacheServiceBound;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * A new sync task starts each time the cache service connects, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The last text put in the track title view; it is saved across recreation and compared with
	 * the no_track string to decide whether the title gets cleared on stop.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it to
	 * pick the app label.
	 */
	int appThemeId = -1;
	/**
	 * Together with pendingTrackIndex this holds a ringtone request (1 ringtone, 2 notification, 3
	 * alarm) while permission dialogs are open; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// Show messages to user
	private Toast toast = null;
	
	// Track information dialog
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; onSaveInstanceState captures it, and
	 * updateTrackInfoViews scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings below are filled by setTrackInfoFields, saved and restored with the
	 * instance state, and shown by updateTrackInfoViews, which hides any row whose string is null
	 * or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose information is being looked up; it is non-null from the context-menu request
	 * until showTrackInfo or a cancel clears it, and a saved copy restarts the lookup after
	 * recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata lookup; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNotLastBadStreamUrl; a live stream whose URL equals this value gets no
	 * metadata fetch. volatile makes a write from another thread visible to the UI thread.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
	 * listener reset it, and onCreate reads it back from the saved state.
	 */
	boolean showingTrackInfo;
	
	// Set while the activity is retained for a configuration change
	private boolean retainingInstance;

	// Tint colors for the player controls
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both tint colors start as the same translucent white and are replaced by applyThemeColors.
	 */
	private int inactiveColor = 0xDFFFFFFF;		
	
	// Action bar properties
	private MenuItem refreshMenuItem;
	/**
	 * When true, the first track is played as soon as the service connects or the track list is
	 * refreshed, and then the flag is cleared; onCreate sets it to false.
	 */
	private boolean pendingRestore;
	/**
	 * Remembers a request for the refresh spinner that arrived before the refresh menu item
	 * existed, so onCreateOptionsMenu can show the spinner once the item is there.
	 */
	private boolean refreshing;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set only for
	 * expandable playlists.
	 */
	private boolean needsRefreshAction;
	
	// Playlist needs expanding
	private boolean playlistExpandable;
	
	// Context menu and share action options
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	// List of tracks
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	
	// The audio service is bound to this activity
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before onServiceConnected arrives, so onStart and
	 * playTrackAt do not bind a second time; onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested = false;
    /**
     * Once the audio service connects, this either gives it this activity's playlist or adopts the
     * service's matching one, then refreshes the controls to the service's state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder whose reference yields the AudioService
			// instance; any other binder type would fail this cast.
			audioService = (AudioService) ((ServiceBinder)service).reference.get();
			serviceBound = true;
			
			// Set up the playlist
			updateSeekBar();
			// A service that is already paused at connection time makes the elapsed time start
			// blinking right away.
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist receives this activity's playlist with auto-advance
				// off; a service whose playlist matches this one has its playlist object adopted
				// here and pushed into the adapter, so both sides share one instance.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					// Initialize the service's playlist
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoAdvance(false);
				}
				else if(playlist.matches(servicePlaylist)) {
					// Use the service's playlist
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoAdvance(false);
					
					// Update the list adapter
					AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
					if(audioListAdapter != null) {
						audioListAdapter.setPlaylist(servicePlaylist);
					}
				}
				
				// Play a new track on startup
				if(pendingRestore) {
					// Plays the first entry once when a restore was pending, then clears the flag
					// so a later reconnect does not restart playback.
					playTrackAt(0);
					pendingRestore = false;
				}
			}
			// The indicators are driven by the saved preferences through
			// getShuffleMode/getRepeatMode rather than by the service's own values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
    };

    // The cache service is bound to this activity
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Points the cache service at this activity's cache file before the sync task starts,
			// so the task reads this playlist's cache entries.
			cacheService = (AudioCacheService) ((ServiceBinder)binder).reference.get();
			cacheServiceBound = true;
			cacheService.switchCacheFile("Audio156577_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio156577.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The cache reference is not cleared here, only the flag and the cache store.
			cacheServiceBound = false;
			clearCacheStore();
		}
	};

    // For blinking the current time text
    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible. blinkVisible starts
     * false, so the first tick hides the text and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    	@Override
    	public void run() {
    		if(currentTimeText != null) {
	    		if(blinkVisible) {
					currentTimeText.setVisibility(TextView.VISIBLE);
	    		}
	    		else {
					currentTimeText.setVisibility(TextView.INVISIBLE);
	    		}
	    		blinkVisible = !blinkVisible;
    		}
    	}
    });
    /**
     * Stopping always leaves the time text visible, whichever phase the blink was in.
     */
    private void stopBlink() {
    	if(blinkTimer != null && currentTimeText != null) {
	    	blinkTimer.stop();
	    	currentTimeText.setVisibility(TextView.VISIBLE);
    	}
    }
    private void startBlink() {
    	if(blinkTimer != null) {
    		blinkTimer.start();
    	}
    }
    
    // Advances the progress bar
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and elapsed time, then reschedules itself every 1000 ms through the
	 * seek bar only while the service reports playing, so the loop ends on its own after a pause
	 * or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position, and the time text falls
					// back to 0:00.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

	private void clearCacheStore() {
		cacheStore = null;
	}
	/**
	 * The seek bar is looked up again when needed, because onStop clears the cached reference.
	 */
	private void resetProgress() {
		// Reset the progress bar and current time text
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

    /**
     * Returns true only when the cache service is bound, the name is non-empty, and the path the
     * service maps it to exists on disk; for example, an unbound cache service gives false even
     * for a downloaded file.
     */
    private boolean isCachedFile(String fileName) {
    	boolean isCachedFile = false;
		if(cacheService != null && fileName != null && fileName.length() > 0) {
    		String itemPath = cacheService.getItemPath(fileName);
    		File itemFile = new File(itemPath);
    		if(itemFile.exists()) {
    			isCachedFile = true;
    		}
    	}
    	return isCachedFile;
    }
    
    /**
     * Synchronizes the service's playlist with the specified playlist.
     */
    private void syncPlaylist(Playlist playlist) {
    	if(audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureLoaded();
				if(!servicePlaylist.isSame(this.playlist)) {
					// Update the current position in the playlist - the playlist
					// may have different start position and/or shuffle mode. 
					if(servicePlaylist.matches(playlist)) {
						// The service's cursor is trusted only if it points at the item the
						// service is actually playing; otherwise that item is searched for in the
						// new playlist, first as an item and then by URL.
						int listIndex = servicePlaylist.getCurrentIndex();
						if(listIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.get(listIndex), audioService.getCurrentItem())) {
							AudioItem audioItem = audioService.getCurrentItem();
							if(audioItem != null) {
								listIndex = playlist.indexOf(audioItem);
								if(listIndex == -1) {
									listIndex = playlist.indexOf(audioItem.url);
								}
							}
							else {
								// With no current item in the service, the index stays -1 and the
								// cursor of the new playlist is left as it was.
								listIndex = -1;
							}
						}
						// An index not found in the new playlist (-1) fails this check and does
						// not move the cursor.
						if(playlist.isValidIndex(listIndex)) {
							playlist.setCurrentIndex(listIndex);
						}
					}
					else {
						// A different playlist is left alone, so the service keeps playing
						// whatever it has.
						return;
					}
				}
				// The new playlist takes on the service's playback state before replacing the
				// service's playlist.
				playlist.playbackState = audioService.getState();
			}
	    	// trackIndex is reset to 0 on every handover in this class.
	    	audioService.setPlaylist(playlist);
	    	audioService.trackIndex = 0;
    	}
    }
    
    /**
     * Builds the "listening to" text for the specified song item.
     * This includes the song title, album, artist and year and, if the item
     * should show it, the url to the song.
     * @param audioItem The song item.
     * @return A text message describing the song.
     */
    private String buildTrackText(AudioItem audioItem) {
    	// Example: title "Song", album "A", artist "B" gives "Song (A, B)". Without a title only
    	// the URL is used. A non-empty text is wrapped in the listening_to string.
    	String text = "";
    	if(audioItem != null) {
    		text = audioItem.title;
    		if(text != null && text.length() > 0) {
    			String album = audioItem.album;
    			String artist = audioItem.artist;
    			String year = audioItem.year;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if(hasAlbum || hasArtist || hasYear) {
    				text += " (";
    				if(hasAlbum) {
    					text += album;
    					if(hasArtist) {
    						text += ", " + artist;
    					}
    					if(hasYear) {
    						text += ", " + year;
    					}
    				}
    				else if(hasArtist) {
    					text += artist;
    					if(hasYear) {
    						text += ", " + year;
    					}
    				}
    				else if(hasYear) {
    					text += year;
    				}
    				text += ")";
    			}
    			// An item with a URL gets it appended after a space, so "Song (A, B)" with URL u
    			// gives "Song (A, B) u".
    			if(audioItem.hasUrl()) {
    				if(text.length() > 0) {
    					text += " ";
    				}
    				text += audioItem.url;
    			}
    		}
    		else {
    			// Without a title the URL alone is used, and the album, artist and year are
    			// ignored.
    			if(audioItem.url != null && audioItem.url.length() > 0) {
    				text = audioItem.url;
    			}
    			else {
    				text = "";
    			}
    		}
    	}
		// An empty result stays empty rather than being wrapped, which lets the share handlers
		// substitute the app label.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }
    
    /**
     * This is called when the user clicks on a song in the list and then clicks on
     * one of the "Set as notification", "Set as ringtone" or "Set as alarm sound" items 
     * in the context menu.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param trackIndex The index of the song in the playlist.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
    	// The request is stored before any check, because the rationale dialog and
    	// onRequestPermissionsResult read it back instead of the arguments.
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
		// Already granted storage permission skips straight to setRingtone; otherwise the system
		// permission prompt is shown, preceded by an explanation dialog when Android asks for a
		// rationale.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case Dialog.BUTTON_POSITIVE:
				    		// The stored code (1, 2 or 3) doubles as the permission request code,
				    		// so onRequestPermissionsResult maps it back to a ringtone type.
				    		ActivityCompat.requestPermissions(Audio156577.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
				        	// Declining or cancelling forgets the pending request so a later
				        	// permission result cannot act on it.
				        	pendingRequestCode = -1;
				        	pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
			        	pendingRequestCode = -1;
			        	pendingTrackIndex = -1;
					}
				});
			}
			else {
        		ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
    	}
		else {
	    	// Codes other than 1 to 3 fall through and do nothing, but the pending state is still
	    	// cleared.
	    	switch(requestCode) {
			case 1: 
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
	    	}
        	pendingRequestCode = -1;
        	pendingTrackIndex = -1;
		}
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist.
     * @param maxAgeMillis The maximum age in milliseconds passed to the service.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver turns into installing the playlist or expanding it.
		Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.action.LOAD", null, this, Audio156577_PlaylistManager.class);
		intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", "Audio156577_playlist.json");
		intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }
    
    /**
     * Saves the current values and text for the track information dialog.
     * @param audioItem The AudioItem object to display.
     * @param metadata The Shoutcast metadata (if any) to display.
     */
    private void setTrackInfoFields(AudioItem audioItem, StreamMetadata metadata) {
    	// Metadata counts as present only when it is non-null and not the instance returned by
    	// StreamMetadata.empty(), since the comparison is by reference.
    	if(metadata != null && metadata != StreamMetadata.empty()) {
    		String newLine = System.getProperty("line.separator");
    		if(metadata.getDescription().length() > 0) {
    			// A stream description is appended below the title after a blank line, for example
    			// "Title", separator, separator, then "Live news".
    			trackTitle = audioItem.title + newLine + newLine + metadata.getDescription();
    		}
    		else {
    			trackTitle = audioItem.title;
    		}
    		// The online field is an int flag; any non-zero value shows the online status string.
    		String onOffline = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
    		// Builds one block of lines: online status, current/unique listeners, peak, maximum
    		// and bitrate, each formatted through string resources.
    		trackShoutcast = onOffline + newLine + 
    				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + 
    				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + 
    				getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + 
    				getString(R.string.metadata_bitrate, metadata.bitrate);
    	}
    	else {
			trackTitle = audioItem.title;
			trackShoutcast = "";
		}
    	// Artist, album and year are always blanked here, so updateTrackInfoViews hides those rows
    	// whenever this method fills the fields.
    	trackArtist = "";
    	trackAlbum = "";
    	trackYear = "";
    	trackDescription = audioItem.description;
    }
    
    /**
     * Shows the dialog with the track information from the specified AudioItem object.
     * @param audioItem The AudioItem object with the information to display.
     * @param metadata The Shoutcast metadata (if any) to display.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// The pending lookup is cleared at once, while the dialog work is posted to the handler so
		// this method can be called from a task callback and still touch views on the main thread.
		trackInfoTask = null;
		trackInfoItem = null;
    	final Audio156577 activity = this; 
    	if(handler != null) {
    		handler.post(new Runnable() {
				@Override
				public void run() {
					// Only remove the 'Getting track info' dialog here (the other
					// dialog will be removed automatically by the user).
					activity.removeDialog(3);

					// Save the track information and call onPrepareDialog()
					activity.setTrackInfoFields(audioItem, metadata);
					// Each new result opens at the top; only a recreated activity restores a saved
					// scroll offset.
					activity.trackInfoScrollY = 0;
					activity.showingTrackInfo = true;
					activity.updateTrackInfoViews();
					// Dialog 2 is the track info dialog; showDialog runs onPrepareDialog, which
					// fills the views again from the fields set above.
					activity.showDialog(2);
					activity.isNotLastBadStreamUrl(audioItem.url);
				}
    		});
    	}
    }
    
    /**
     * Updates the shuffle mode indicator to show the shuffle mode.
     * @param shuffleMode The Playlist.ShuffleMode enum to use for the new shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only re-tints the current drawable, while SEQUENTIAL and any other value also
        // reset the drawable to the plain shuffle icon.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
        	switch(shuffleMode) {
        	case SEQUENTIAL:
        		// Shuffle disabled.
        		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
        	case SHUFFLE:
        		// Shuffle enabled.
        		shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
        	default:
        		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
    }
    
	/**
	 * Sets the shuffle mode. If currently playing 
	 * songs from a playlist, the playlist is reshuffled.
	 * @param shuffleMode The new Playlist.ShuffleMode mode.
	 * @param toastMessage The toast message to show.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Set the shuffle mode for the local playlist
		if(playlist != null) {
			// The local playlist gets the mode and, for SHUFFLE, a fresh shuffle before the
			// service's playlist is considered.
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// Set the shuffled mode for the service's playlist
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when there is no local playlist or its
				// contents differ from the local one; when contents are equal it keeps its present
				// order.
				if(playlist == null || !servicePlaylist.contentEquals(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the shuffle indicator
		updateShuffleIndicator(shuffleMode);
		
		// Save the new shuffle mode setting for the playlist
		SharedPreferences prefs = getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		
		// Show a toast message to confirm the change
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);	
		}
	}

	/**
     * Updates the repeat mode indicator to show the repeat mode.
     * @param repeatMode The Playlist.RepeatMode enum to use for the new repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Each mode picks an icon and a tint: OFF and unknown values get the plain icon tinted
        // inactive, ONE_TRACK the repeat-one icon, ALL_TRACKS the plain icon tinted active.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
        	switch(repeatMode) {
        	case OFF:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
        	case ONE_TRACK:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        		repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
        	case ALL_TRACKS:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        		repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
        	default:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
    }
    
	/**
	 * Sets the repeat mode for playing single song, all songs (from current playlist), 
	 * or none (just stop after playing the last song).
	 * @param repeatMode The new Playlist.RepeatMode mode.
	 * @param toastMessage The toast message to show.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Set the repeat mode
		if(audioService != null) {
			// The service and the local playlist both get the mode, so it applies whichever one is
			// driving playback.
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		// Update the repeat indicator
		updateRepeatIndicator(repeatMode);
		
		// Save the new repeat mode setting for the playlist
		SharedPreferences prefs = getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				// Read back by getRepeatMode, which is what the indicator and menu checkmarks
				// follow afterwards.
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		
		// Show a toast message to confirm the change
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Shows a dialog with the specified message, buttons handled by the specified
	 * listener and a handler for cancelling.
	 * @param message The message to display.
	 * @param positiveListener The event handler for the buttons.
	 * @param cancelListener The event handler for cancelling the dialog.
	 */
	private void showConfirmDialog(
			String message, 
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both the OK and Cancel buttons go to the same listener, which tells them apart by the
		// which argument; dismissing the dialog goes to the cancel listener.
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Audio156577.this);
    	alert.setMessage(message)
        	.setPositiveButton(android.R.string.ok, positiveListener)
        	.setNegativeButton(android.R.string.cancel, positiveListener)
        	.setOnCancelListener(cancelListener);
    	alert.create().show();
	}
	
	/**
	 * Updates the play and pause button assuming the playlist's state has changed.
	 * @param isPlaying Specify true if the new state is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The buttons show "playing" only when the service is playing this activity's playlist;
		// playback of another playlist leaves the play button visible.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks if the specified URL differs from the last stream URL whose status page failed.
	 * @param mainUrl The URL to check.
	 * @return True if the URL is not null and differs from the last one.
	 */
	private boolean isNotLastBadStreamUrl(String mainUrl) {
		return mainUrl != null && !mainUrl.equals(lastBadStreamUrl);
	}

	/**
	 * Saves the pending request and shows a "grant write settings permission" message to
	 * the user.
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 * @param trackIndex The index of the song in the playlist.
	 */
	private void setRingtoneWithSettingsPermission(int requestCode, int trackIndex) {
		// The request is parked in the pending fields before the settings screen opens;
		// onActivityResult with request code 50 resumes it.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case Dialog.BUTTON_POSITIVE:
					// The package URI opens the write-settings page for this app in particular.
					String packageName = "package:com.meldetec.suaraburungkakatuaoffline";
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse(packageName));
					startActivityForResult(intent, 50);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
    /**
     * One Toast object is reused, so a new message replaces the text of a toast already on screen.
     */
    private void showToast(String message) {
    	if(message != null && message.length() > 0) {
    		if(toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if(toast != null) {
    			toast.setText(message);
    			toast.show();
    		}
    	}
	}

    // Applies the tint colors to the player controls (-1 resolves the color from the toolbar theme)
    private void applyThemeColors(int asyncActiveColor) {    	
    	// -1 asks for the color from the toolbar theme; if that theme cannot be resolved (id 0),
    	// activeColor keeps its previous value.
    	if(asyncActiveColor == -1) {
			int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
	        	activeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeId));	    		
			}
		}
		else {
			activeColor = asyncActiveColor;
		}
		// inactiveColor defaults to the active color and is then derived from the toolbar theme
		// with the active color passed along.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			inactiveColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		
        // Play, pause, prev, next and the time and title texts take the active color, while the
        // shuffle and repeat indicators start with the inactive one until their update methods
        // re-tint them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
        	imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
        	imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
			textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
			textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
        	imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
        	imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
        	imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
        	imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
        	textView.setTextColor(activeColor);
        }
    }
    
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int lastDisplayRotation = -1;
    
    /**
     * Sets the specified audio item as a ringtone with the specified type. 
     * Valid ringtone types are RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM
     * or RingtoneManager.TYPE_NOTIFICATION.
     * @param index The relative index (within the current playlist) of the song to use as the ringtone.
     * @param type The type of ringtone. Valid types are: RingtoneManager.TYPE_RINGTONE, 
     * RingtoneManager.TYPE_ALARM or RingtoneManager.TYPE_NOTIFICATION.
     */
    private void setRingtone(int index, int type) {
		// Checks run in order: external storage mounted, a playlist exists, the index is valid,
		// the item is not a live stream, and a plain ringtone needs telephony; the first failing
		// check shows its toast and stops.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.get(index) : null);
		        if(audioItem != null) {
		        	if(audioItem.media.isLiveStream()) {
		        		// The message names the requested kind of sound through
		        		// getRingtoneTypeName.
		        		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		        	}
					else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
		        		// Only TYPE_RINGTONE is refused on devices without a phone radio;
		        		// notification and alarm sounds pass this check.
		        		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
				        // Set the ringtone using the service
				        Intent intent = new Intent(this, SetRingtoneService.class);
				        // SetRingtoneService receives the item, the playlist folder and the type,
				        // and reports back with RINGTONE_SET or ERROR broadcasts.
				        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
				        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.RINGTONE_TYPE", type);
				        startService(intent);
					}
		        }
		        else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        }
			}
			else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * The view reference is looked up lazily and kept until the activity is recreated.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Starts (plays) a song from the playlist at the specified index.
     * @param listIndex
     */
    private void playTrackAt(int listIndex) {
		// Get the selected song information
    	if(playlist != null) {
    		// The local cursor moves first so the adapter and later saves see the chosen track
    		// even if the service is missing.
    		playlist.setCurrentIndex(listIndex);
    	}
		AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (audioListAdapter != null ? audioListAdapter.getItem(listIndex) : null);
		// Nothing is played when the adapter has no item at that index or the service is not
		// connected yet.
		if(audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoAdvance(false);
    		// The play intent carries no data URI; the track is chosen only by the TRACK_INDEX
    		// extra.
    		Uri audioUri = null;
    		Intent intent = new Intent(audioService.getPlayAction(), audioUri, this, audioService.getClass());
    		intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.TRACK_INDEX", listIndex);
    		startService(intent);
			// Clearing the cached title view makes updateSeekBar fetch the now-playing text again
			// for the new track.
			trackTitleText = null;
			if(!serviceBound) {
				serviceBindRequested = true;
				// The same play intent is reused for binding, so the connection callback runs once
				// the service is up.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Builds an empty playlist with the saved modes, registers it as the manager's current
	 * playlist, and asks the manager to fill it from the resource arrays and save it; the
	 * PLAYLIST_EXPANDED broadcast hands the result back.
	 */
	private void expandPlaylist() {
    	// Tell the playlist manager service to expand the playlist from the resource arrays
		Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio156577_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.storageKey = "Audio156577/playlist_626575_417767_156577";
		playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClass = getClass().getName();
		// The storage key and owner class tie this playlist to this activity, so later matches
		// against the service's playlist can recognize it.
		Playlist playlist = playlistBuilder.build();
		Audio156577_PlaylistManager.setCurrentPlaylist(playlist);
	    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio156577_track_files);
	    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio156577_track_titles);
	    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio156577_track_descriptions);
	    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio156577_track_types);
	    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", "Audio156577_playlist.json");
	    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    // The refresh spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	    // arrives, or onStop hides it.
	    startService(intent);
	    
	    // Start the progress while expanding
        showRefreshProgress();
	}
	
    /**
     * Saves the status text and shows it in the track title text view.
     * @param text The text value to display.
     */
    private void setTrackTitleText(String text) {
    	// The text is stored even when the view is missing, so a recreated activity can show it
    	// again from the saved state.
    	statusText = text;
        if(trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the pending permission request, the track-info lookup or dialog contents, and the
		// refresh flags, which onCreate reads back under the same keys.
		super.onSaveInstanceState(outState);

		// Save the last track information if needed
		if(trackInfoItem != null) {
			// A lookup still in progress is saved as the parcelable item, so onCreate treats it as
			// track info to restore.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		// A sound request still waiting for a permission answer outlives recreation.
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingRequestArg", pendingTrackIndex);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise the previously
		// stored value is not written.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		// Save the activity state
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Determines if the playlist and service playlist objects match.
	 * @return True if the service's playlist matches the activity's one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// True only when both sides exist and the local playlist matches the service's playlist; a
		// matching playlist that is not the same object still counts.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	/** Clears the pending track-info lookup. */
	void resetTrackInfoState() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** Shows the info dialog from its top. */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the info dialog's views from the track fields; rows without text are hidden.
	 */
	void updateTrackInfoViews() {
		// Fills each row of the info dialog from the track fields; nothing happens before dialog 2
		// has inflated trackInfoView.
		if(trackInfoView != null) {
			TextView tv;
			View label;
			String emptyLabel = getString(R.string.track_has_no_title);

			// Fill in the track's title
			String trackTitle = emptyLabel;
			tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(tv != null) {
				// An empty or null title falls back to the track_has_no_title string.
				if(this.trackTitle != null && this.trackTitle.length() > 0) {
					trackTitle = this.trackTitle;
					tv.setText(trackTitle);
				}
				else {
					tv.setText(emptyLabel);
				}
			}
			// Set the track artist (if available)
			label = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each optional row has a heading, a divider line and a text view that are shown or
			// hidden together, depending on whether the field has text.
			if(trackArtist != null && trackArtist.length() > 0) {
				if(label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if(line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if(tv != null) {
					tv.setText(trackArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(label != null) {
					label.setVisibility(View.GONE);
				}
				if(line != null) {
					line.setVisibility(View.GONE);
				}
				if(tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			// Set the track album (if available)
			label = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackAlbum != null && trackAlbum.length() > 0) {
				if(label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if(line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if(tv != null) {
					tv.setText(trackAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(label != null) {
					label.setVisibility(View.GONE);
				}
				if(line != null) {
					line.setVisibility(View.GONE);
				}
				if(tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			// Set the track year (if available)
			label = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackYear != null && trackYear.length() > 0) {
				if(label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if(line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if(tv != null) {
					tv.setText(trackYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(label != null) {
					label.setVisibility(View.GONE);
				}
				if(line != null) {
					line.setVisibility(View.GONE);
				}
				if(tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			// Set the track Shoutcast data (if available)
			label = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackShoutcast != null && trackShoutcast.length() > 0) {
				if(label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if(line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if(tv != null) {
					tv.setText(trackShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(label != null) {
					label.setVisibility(View.GONE);
				}
				if(line != null) {
					line.setVisibility(View.GONE);
				}
				if(tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			// Set the track description (if available)
			label = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if(trackDescription != null && trackDescription.length() > 0) {
				if(label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if(line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if(tv != null) {
					tv.setText(trackDescription);
					tv.setVisibility(View.VISIBLE);
					// The saved offset is applied in a post so it runs after layout; it is
					// restored only when a description is shown, since that is the row that makes
					// the dialog scroll.
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if(scroll != null) {
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if(label != null) {
					label.setVisibility(View.GONE);
				}
				if(line != null) {
					line.setVisibility(View.GONE);
				}
				if(tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Fills in the track information dialog or starts getting the track information.
	 * The scroll position of the track information dialog is restored.
	 * @param id The dialog id.
	 * @param dialog The dialog data.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled from the saved fields, while each showing of dialog 3 starts a new
		// lookup for trackInfoItem.
		super.onPrepareDialog(id, dialog);
		if(id == 2 && showingTrackInfo) {
			updateTrackInfoViews();
		}
		else if(id == 3) {
			AudioItem audioItem = trackInfoItem;
			if(audioItem != null) {
				// Live streams fetch online metadata by URL; other items read file tags through an
				// asset task or a file task.
				if(audioItem.media.isLiveStream()) {
					// A stream's metadata is only fetched when its URL differs from lastBadStreamUrl.
					// Otherwise the dialog opens with empty metadata.
					boolean startNewTask = isNotLastBadStreamUrl(audioItem.url);
					// A stream whose URL matches lastBadStreamUrl skips the network task and shows
					// the dialog at once with empty metadata.
					if(startNewTask) {
						trackInfoItem = audioItem;
						OnlineMetadataTask.StreamInfoListener callback = new Audio156577_StreamInfoListener(this, audioItem);
						OnlineMetadataTask onlineTask = new OnlineMetadataTask(callback);
			    		trackInfoTask = onlineTask;
			    		// The listener is given the activity and the item so the result can come
			    		// back through showTrackInfo.
			    		onlineTask.execute(new String[] {audioItem.url});
					}
					else {
			    		showTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
	    		else {
	    			trackInfoItem = audioItem;
	    			TrackInfoCallback callback = new Audio156577_TrackInfoListener(this, audioItem);
					// Assets are opened relative to the playlist folder; for example, folder
					// "sounds" and URL "a.mp3" open "sounds/a.mp3", while an empty folder opens
					// "a.mp3".
					if(audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String filePath = audioItem.url;
							if(playlist.folder != null && !"".equals(playlist.folder)) {
								filePath = playlist.folder + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch(IOException e) {
					  		// If the asset cannot be opened, the lookup is dropped and a runnable
					  		// is posted that shows the item's own information instead.
					  		e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
					    	if(handler != null) {
					    		handler.post(new Audio156577_ShowItemInfo(this, audioItem));
					    	}
						}						
					}
					else {
						FileMetadataTask fileTask = new FileMetadataTask(callback);
			    		trackInfoTask = fileTask;
			    		fileTask.execute(new String[] {audioItem.url});
					}
	    		}
			}
			else {
		    	// Dialog 3 shown without an item posts an error runnable instead of starting a
		    	// task.
		    	if(handler != null) {
		    		handler.post(new Audio156577_ShowTrackInfoError(this));
		    	}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by
		// setRingtoneWithSettingsPermission; once writing is allowed, the parked request moves on
		// to the storage permission step.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// Returning without the setting forgets the request.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestStoragePermission; the track index is taken from the
		// pending field because the result carries no arguments.
		switch(requestCode) {
		case 1:
            // An empty results array, which happens when the request is interrupted, is treated
            // like a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
		case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
		case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
    	// The pending request is cleared after every result, including codes handled by the
    	// superclass.
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
	}
	
	/**
	 * Sets the contents of the seekbar and the time views
	 * for the current song. 
	 */
    private void updateSeekBar() {
        // The seek bar is always looked up again here, since onStop clears the reference. It is
        // enabled only while the service plays this activity's playlist, and its range is the
        // service's duration.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if(seekBar != null) {
	    	if(audioService != null && isPlayingCurrentPlaylist()) {
	    		seekBar.setEnabled(true);
	    		if(audioService.hasTrack()) {
	    			seekBar.setMax(audioService.getDuration());
	    			// The title is taken from the service only when the cached title view was
	    			// cleared, as playTrackAt and onStop do.
	    			if(trackTitleText == null) {
	    				setTrackTitleText(audioService.getNowPlayingText());
	    			}
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows 0:00 as the total.
					if(duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying()) { 
						// Starts the once-a-second progress loop while the service is playing.
						seekBar.postDelayed(progressRunnable, 1000);						
					}
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    		}
	            // The listener is replaced on every call. Dragging updates the time text at once,
	            // but the seek reaches the service only if it is still playing this playlist.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					public void onStartTrackingTouch(SeekBar arg0) {}
					public void onStopTrackingTouch(SeekBar arg0) {}
	            });
	    		// Play/pause visibility is brought in line with the service after each refresh.
	    		updatePlayPauseButtons(audioService.isPlaying());
	    	}
	    	else {
	    		seekBar.setEnabled(false);
	    	}
    	}
    }
    
    /**
     * Tells the playlist manager service to save the current playlist
     * to storage in JSON format.
     */
    private void savePlaylist() {
    	Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.action.SAVE", null, this, Audio156577_PlaylistManager.class);
		intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", "Audio156577_playlist.json");
		// The manager saves whatever playlist is registered as current, so this activity's
		// playlist is registered before the intent is sent.
		Audio156577_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }

    @Override
	public void onTrackClick(int position) {
		// Negative positions from the adapter are ignored.
		if(position >= 0) {
			// Play the track that was clicked
			playTrackAt(position);
		}
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry uses the playlist position as its item id and the action as its group id (6
		// info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
		// decodes.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.get(position);
		    if(audioItem != null) {
		    	menu.setHeaderTitle(audioItem.title);
		    	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		    }
		    else {
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }
			// The ringtone entry is offered only when the feature is on and the device has
			// telephony.
			if(ringtoneMenuEnabled && hasTelephony()) {
			    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
			    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
			    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
			    menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the up navigation can reach the parent is decided by the shared static checker.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and starts the current track, or track 0
			// when there is no playlist.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev) {
				// When the service is playing this playlist it moves to the previous track;
				// otherwise only the local cursor moves and the list is redrawn to show it.
				if(isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null) {
					// A MANUAL advance reason is passed, since the user pressed next.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// The current mode is read from the preferences, so the toggle follows what was
				// last saved rather than the service's value.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each press cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch(repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For the track menu, the item id is the playlist index passed as the item id in
		// onCreateContextMenu, and the group id selects the action. An id of -1 is not a track item
		// and goes to the superclass.
		int itemId = item.getItemId();
		boolean handled;
		if(itemId != -1) {
			// Group ids 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 act on the cache
			// or the player; other groups go to the superclass.
			switch(item.getGroupId()) {
			case 1:
				if(ringtoneMenuEnabled) {
					// With write-settings access the request goes on to the storage permission;
					// without it the settings screen is offered first, and onActivityResult
					// continues from there.
					if(canWriteSettings()) {
						requestStoragePermission(1, itemId);
						break;
					}
					setRingtoneWithSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						requestStoragePermission(2, itemId);
						break;
					}
					setRingtoneWithSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						requestStoragePermission(3, itemId);
						break;
					}
					setRingtoneWithSettingsPermission(3, itemId);
				}
				break;
			case 4:
				if(shareMenuEnabled) {
					Intent intent;
					if(playlist != null) {
						AudioItem audioItem = playlist.get(itemId);
						if(audioItem != null) {
							String text = buildTrackText(audioItem);
							// Without any title or URL, the share text falls back to "listening
							// to" the app label.
							String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppLabel(this, appThemeId)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if(playlist != null) {
					AudioItem audioItem = playlist.get(itemId);
					if(audioItem != null) {
						audioItem.media.isLiveStream();
						// Storing the item before showDialog(3) is required, because
						// onPrepareDialog reads trackInfoItem to start the lookup.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if(playlist != null) {
					AudioItem audioItem = playlist.get(itemId);
					// 11 downloads with autoplay and 12 without, both only for cacheable
					// non-stream items; a bound cache service is called directly, otherwise
					// AudioCacheService is started with a DOWNLOAD intent.
					if(audioItem != null && audioItem.isCacheable() && !audioItem.media.isLiveStream()) {
						if(cacheService != null) {
							cacheService.download(audioItem.url, false, true);
							break;
						}
						Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
				break;
			case 12:
				if(playlist != null) {
					AudioItem audioItem = playlist.get(itemId);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.media.isLiveStream()) {
						if(cacheService != null) {
							cacheService.download(audioItem.url, false, false);
							break;
						}
						Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if(playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.get(itemId);
					if(audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
				playTrackAt(itemId);
				break;
			case 15:
				playTrackAt(itemId);
				break;
			case 16:
				// 16 pauses and 17 stops the service, and only when it plays this playlist and the
				// item is available.
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(itemId)) {
					audioService.trackIndex = 0;
					audioService.setAutoAdvance(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(itemId)) {
					audioService.trackIndex = 0;
					audioService.setAutoAdvance(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// 18 restarts the item from zero: it seeks the service to 0 when this playlist is
				// playing, and resets the saved cache progress whenever the cache service is
				// bound.
				if(audioService != null && playlist != null) {
					boolean updated;
					if(playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(itemId)) {
						audioService.trackIndex = 0;
						audioService.setAutoAdvance(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setItemProgress(playlist.getUrl(itemId), 0);
						}
						updated = true;
					}
					else if(cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(itemId), 0);
						updated = true;
					}
					else {
						updated = false;
					}
					// The list is redrawn only if one of the resets above actually ran.
					if(updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(playlist != null) {
					AudioItem audioItem = playlist.get(itemId);
					if(audioItem != null) {
						if(cacheService != null) {
							// 19 deletes the cached file, through the bound service when there is
							// one, otherwise through a DELETE intent.
							cacheService.deleteItem(audioItem.url);
							break;
						}
						Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every listed group counts as handled, even when its conditions stopped it from doing
			// anything.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the player controls, wires the buttons, restores the saved state, and then
		// either builds the playlist or leaves it to the manager.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio156577_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from its layout.
			// onToolbarSwatchReady finds the controls by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list size does not depend on its contents, so setHasFixedSize lets the RecyclerView
		// skip relayouts on item changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appThemeId == -1) {
			appThemeId = AppInfo.getThemeId(this);
		}
		boolean restoringTrackInfo;
		if(savedInstanceState != null) {
			// The saved showing flag is applied to the field at once and also kept locally to
			// decide whether info needs restoring.
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingRequestArg", -1);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Info needs restoring when a lookup was in progress or the dialog was open.
			restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		pendingRestore = false;
		// While the manager is neither loading nor expanding, an expandable playlist is requested
		// from it; any other playlist is built synchronously from the resource arrays.
		if(!Audio156577_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio156577_track_types, R.array.Audio156577_track_files);
			if(playlistExpandable) {
				needsRefreshAction = true;
				// The maximum age passed is 86400000 ms (24 hours) normally and 0 while track info
				// is open or being restored.
				loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.storageKey = "Audio156577/playlist_626575_417767_156577";
				Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.setTracks(this, R.array.Audio156577_track_files,
						R.array.Audio156577_track_titles, R.array.Audio156577_track_descriptions, R.array.Audio156577_track_types);
				loadedBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.ownerClass = getClass().getName();
				// A directly built playlist is shown immediately; the service connection later
				// decides whether to share it.
				playlist = loadedBuilder.build();
				refreshTrackList();
			}
		}
		else {
			// With the manager busy, its broadcast will deliver the playlist. Expandability is
			// recomputed only on a fresh start, since a recreated activity already restored it.
			if(savedInstanceState == null) {
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio156577_track_types, R.array.Audio156577_track_files);
			}
			if(Audio156577_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastDisplayRotation = display.getRotation();
		}
		// The first theming uses the toolbar theme; onToolbarSwatchReady may apply other colors
		// later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 2:
			// The inflated view is kept in trackInfoView so updateTrackInfoViews and
			// onSaveInstanceState can reach its rows and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Closing the dialog either way marks it as not showing, so it is not restored
					// after recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog cancels the running task and discards the
					// dialog, so the next info request builds a new one.
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its share icon, or removed when
		// sharing is off.
		if(shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Keeping the refresh item lets a spinner requested before the menu existed be attached
		// now.
		if(needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshing) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the menu to the superclass overload that takes the inflater and a false flag.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still running is cancelled so its callback does not arrive at a destroyed
		// activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		case R.id.share: {
			String text = "";
			// With a track in the service the share text is its now-playing text (unless it is the
			// no_track string) followed by the URL, for example "listening to Song u"; otherwise
			// the local current item is described by buildTrackText.
			if(audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.hasUrl()) {
					if(text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.url;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildTrackText(playlist.getCurrent());
			}
			String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppLabel(this, appThemeId)) : text;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the playlist is expanded again.
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// The shuffle items report unhandled, so the superclass also sees them after the mode
			// has changed.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// The repeat items act only when a playlist exists; without one they fall through to
			// the superclass.
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.goto_current_track:
			// This entry only shows the no_current_track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list scroll position and the current track are written on every pause, so onCreate
		// and refreshTrackList can restore them.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checkmarks in the shuffle and repeat submenus follow the saved preferences each time
		// the menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch(repeatMode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed when coming back: an EXPANDED status expands
		// again, and a SAVED status reloads if the saved file is older than 86400000 ms.
		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio156577_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the audio and cache services and registers the four receivers, each guarded so a
		// second onStart without onStop does not repeat it.
		playerType = PodcastPreferences.getDefaultPlayerType(this);
		// The START intent binds with BIND_AUTO_CREATE, so the service is created if needed; the
		// connection callback then syncs the playlist.
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound) {
			// The flag takes bindService's return value, so a failed bind leaves it false and
			// onStop does not unbind.
			cacheServiceBound = bindService(new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			// Playback broadcasts go to AudioServiceReceiver, which ignores them unless this
			// activity's playlist is the one playing.
			IntentFilter filter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			// Playlist manager results are how loading, expanding and errors come back to this
			// activity.
			IntentFilter filter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		if(cacheReceiver == null) {
			// Only download finished and already-cached events are received, both used for
			// autoplay.
			IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED);
			filter.addAction(AudioCacheService.ALREADY_IN_CACHE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		// The controls are refreshed right away even if the service is not bound yet; the
		// connection callback refreshes them again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on every stop unless the manager is already saving or
		// expanding.
		if(playlistExpandable && !Audio156577_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The connection is unbound even if only a bind request was made, and both flags reset so
		// onStart binds again.
		if(serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The blink starts again when the service reconnects paused.
		stopBlink();
		// Cached view references are dropped so the next start looks them up again.
		trackTitleText = null;
		seekBar = null;
		// Hiding the spinner also clears the refreshing flag.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A -1 background leaves the controls' background unchanged, but the text color is always
		// applied (where -1 again means derive it from the theme).
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    
   	private void savePlaylistPosition() {
		// Save the position of the playlist immediately
   		if(layoutManager != null) {
			// The first fully visible row is saved; with no fully visible row (NO_POSITION) 0 is
			// stored instead.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if(firstVisiblePosition == RecyclerView.NO_POSITION) {
	        	firstVisiblePosition = 0;
	        }
			// These values use the activity's own preferences, apart from the shared AudioActivity
			// file that holds the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisiblePosition);
					if(playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
   		}
   	}
	
	private void refreshTrackList() {
		if(recyclerView != null) {
			// The adapter is created once and afterwards only given the new playlist, which keeps
			// the same adapter and its listeners.
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio156577));
			}
			else {
				AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
				if(audioListAdapter != null) {
					audioListAdapter.setPlaylist(playlist);
				}
			}
		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if(prefs != null) {
			    int listIndex = prefs.getInt("listIndex", 0);
			    if(layoutManager != null) {
			    	// The list scrolls back to the row saved by savePlaylistPosition, or the top
			    	// if none was saved.
			    	layoutManager.scrollToPosition(listIndex);
			    }
		    }

	        // A pending restore plays the first track only when the service is idle, or paused on
	        // a different playlist; either way the restore is cleared.
	        if(pendingRestore && playlist != null && audioService != null) {
				boolean newPlaylist = !playlist.matches(audioService.getPlaylist());
				if(audioService.isIdle() || (audioService.isPaused() && newPlaylist)) {
					playTrackAt(0);
				}
				pendingRestore = false;
	        }
		}
	}

	/**
	 * The saved name decides the mode, defaulting to OFF when unset; a stored name that is not an
	 * enum constant makes valueOf throw. The playlist and service fallbacks are reached only if
	 * the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
        	repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
        	if(playlist != null) {
        		repeatMode = playlist.repeatMode;
        	}
        	else if(audioService != null) {
        		repeatMode = audioService.getRepeatMode();
        	}
        	else {
        		repeatMode = Playlist.RepeatMode.OFF;
        	}
        }
        return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
        	shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
        	if(playlist != null) {
        		shuffleMode = playlist.shuffleMode;
        	}
        	else if(audioService != null) {
        		shuffleMode = audioService.getShuffleMode();
        	}
        	else {
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
        return shuffleMode;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings switch, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// Devices without a phone radio cannot use ringtones
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only a reported phone type of
		// NONE returns false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Starts the refresh progress icon.
	 */
	private void showRefreshProgress()
	{
        // Without a menu item yet, the request is recorded in refreshing, and onCreateOptionsMenu
        // replays it; with the item, the spinner is attached and the flag cleared.
        if(refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    		refreshing = false;
        }
        else {
        	refreshing = true;
    	}
	}

	/**
	 * Stops the refresh progress icon.
	 */
	private void hideRefreshProgress()
	{
		// Stop the refresh progress icon
        if(refreshMenuItem != null) {
    		// Removing the action view brings back the normal refresh icon.
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
    	refreshing = false;
	}
	
    /**
     * Receives the playlist manager's loaded, not loaded, saved, expanded and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
    		// Handles the manager's answers: a loaded or expanded playlist replaces the local one,
    		// a failed load starts an expansion, and an expansion error stops the spinner.
    		String action = intent.getAction();
    		if("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    		{
    			// Computed before the local playlist is replaced: true when the service has no
    			// playlist or one matching the old local playlist.
    			boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
    			
    			// Get the repeat and shuffle settings. Restore the shuffle mode
    			// since the playlist resets it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			
    			// Get the loaded playlist
    			Playlist loadedPlaylist = Audio156577_PlaylistManager.getCurrentPlaylist();
    			if(loadedPlaylist != null) {
	    			playlist = loadedPlaylist;
	    			// The saved repeat and shuffle modes are reapplied to the loaded playlist.
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;

	    			// Refresh the list
	        		syncPlaylist(playlist);
	    			// The adapter gets the new playlist after syncPlaylist has tried to hand it to
	    			// the service.
	    			refreshTrackList();
	    	        updateShuffleIndicator(getShuffleMode());
	    	        updateRepeatIndicator(getRepeatMode());

	    			// Save the JSON-encoded playlist immediately after successfully loading
	    	    	savePlaylist();
	    	    	
	    	    	// A service that was playing the old version of this playlist (or nothing) is
	    	    	// given the loaded one as well.
	    	    	if(samePlaylist) {
	        	    	audioService.setPlaylist(playlist);
	        	    	audioService.trackIndex = 0;
	    	    	}
	    	    	
	    	    	// Update the player controls
	    	    	updateSeekBar();
	    			// A service already paused on this playlist makes the elapsed time blink
	    			// again.
	    			if(audioService != null && isPlayingCurrentPlaylist()) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlink();
						}
	    			}
    			}
    		}
    		else if("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// With no saved playlist to load, it is built from the resource arrays.
    			expandPlaylist();
    		}
    		else if("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// Same handover as for a loaded playlist, except the result is not saved here,
    			// since the expand request asked the manager to save it.
    			boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
    			
    			// Get the repeat and shuffle settings. Restore the shuffle mode
    			// since the playlist resets it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			
    			// Get the expanded (populated) playlist
    			Playlist expandedPlaylist = Audio156577_PlaylistManager.getCurrentPlaylist();
    			if(expandedPlaylist != null) {
	    			playlist = expandedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			
	    			// Refresh the list
	        		syncPlaylist(playlist);
		    		refreshTrackList();
	    	        updateShuffleIndicator(getShuffleMode());
	    	        updateRepeatIndicator(getRepeatMode());
	
	    	    	if(samePlaylist) {
		    	    	audioService.setPlaylist(playlist);
		    	    	audioService.trackIndex = 0;
	    	    	}
    			}
    			
    			// Stop the refresh progress
    			hideRefreshProgress();
    		}
    		else if("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			// Nothing to do
    		}
    		else if("com.meldetec.suaraburungkakatuaoffline.Audio156577.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String statusName = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.STATUS");
    			if(statusName != null) {
    				// The status name is turned back into the enum; only ERROR_EXPANDING has any
    				// effect.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
    				switch(status) {
    				case ERROR_EXPANDING:
    					hideRefreshProgress();
    					break;
					default:
						break;
    				}
    			}
    		}
        }
    }
    
    /**
     * Updates the cache flags and states of the playlist's items to match
     * the cached files and the service's player state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
    	/**
    	 * Set by the cache connection before execute; doInBackground reads the activity's playlist
    	 * and services through it.
    	 */
    	Audio156577 activity;
    	
    	@Override
    	protected Object doInBackground(Object... params) {
    		// Runs off the main thread and walks the playlist, fixing cache flags and states, and
    		// reports whether anything changed. The loops check isCancelled so onStop can cut them
    		// short.
    		boolean cacheChanged = false;
    		if(activity.playlist != null && activity.cacheService != null) {
    			boolean deleteCacheFiles = CachePreferences.releaseUnused();
    			boolean downloadUsingQueue = CachePreferences.autoDownload();
    			if(activity.audioService != null) {
					// When the service plays another playlist, an empty item stands in for the
					// current item so no track compares as current.
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
    				AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
    				
    				int playlistCount = activity.playlist.size();
    				for(int count = 0; count < playlistCount && !isCancelled(); count++) {
    					AudioItem audioItem = activity.playlist.get(count);
    					if(audioItem != null) {
    						String url = audioItem.url;
							boolean isCurrentCacheItem = audioItem.isSameTrack(currentItem);
    						if(activity.cacheService.hasItem(url)) {
    							// Clear the 'flagged' flag unless the file is cached
    							CacheItem cacheItem = activity.cacheService.getItem(url);
    							// A pinned flag is cleared unless unused files are being released
    							// and the file exists in the cache.
    							if(cacheItem.pinned && !(deleteCacheFiles && activity.isCachedFile(url))) {
    	    						activity.cacheService.setItemFlag(url, false);
    	    						cacheChanged = true;
    							}
    							// Check if the item's state is "playing" or "streaming"
    							// but is not actually playing
    							CacheItem.CacheState itemState = cacheItem.state;
    							// With automatic downloading on, queued cacheable non-stream items
    							// are handed to the download queue.
    							if(downloadUsingQueue && itemState == CacheItem.CacheState.QUEUED) {
    								if(audioItem.isCacheable() && !audioItem.media.isLiveStream()) {
    									activity.cacheService.download(audioItem.url, false, false);
    								}
    							}
    							else if(itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
    								// An item left in PLAYING or STREAMING that is not the
    								// service's current track is reset to STOPPED.
    								if(!playingThisPlaylist || !isCurrentCacheItem) {
        	    	    				activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
        	    	    				cacheChanged = true;
    								}
    							}
    						}
							// The service's current track gets STREAMING or PLAYING while playing,
							// or PAUSED while paused; it is set whether or not it has a cache
							// entry.
							if(playingThisPlaylist) {
		    					if(isCurrentCacheItem) {
			    					// Set the STREAMING/PLAYING/PAUSED status for the player for 
			    					// this track/file.
									if(activity.audioService.isPlaying()) {
										if(activity.audioService.isStreaming()) {
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
											cacheChanged = true;
										}
										else {
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
											cacheChanged = true;
										}
									}
			    					else if(activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
										cacheChanged = true;
			    					}
		    					}
							}
			    		}
		        	}
				}
    			else {
					// Without the service, just check the cached items for any 
					// obsolete flags
    				int playlistCount = activity.playlist.size();
    				for(int count = 0; count < playlistCount && !isCancelled(); count++) {
    					AudioItem audioItem = activity.playlist.get(count);
    					if(audioItem != null) {
    						String url = audioItem.url;
    						if(activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).pinned && !(deleteCacheFiles && activity.isCachedFile(url))) {
    							activity.cacheService.setItemFlag(url, false);
    							cacheChanged = true;
    						}
    					}
    				}
    			}
    		}
    		else {
	    		if(activity.playlist != null) {
	    			AudioCacheService service = activity.cacheService;
	    		}
    		}
    		return new Boolean(cacheChanged);
    	}
    	@Override
    	protected void onPostExecute(Object cacheChangedObj) {
    		Boolean cacheChanged = (Boolean)cacheChangedObj;
    		// Runs on the main thread; the list is redrawn only for an uncancelled run that
    		// changed something.
    		if(!isCancelled() && cacheChanged.booleanValue() && activity.recyclerView != null) {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            if(adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
    		}
    	}
		@Override
		protected void onCancelled() {
			// Nothing to do if cancelled
		}
    }

	/**
	 * Plays a track when its download finishes, or is found already cached, and the request asked
	 * for autoplay.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A finished or already cached download is played when it was asked for with autoplay.
			if((AudioCacheService.DOWNLOADED.equals(action) || AudioCacheService.ALREADY_IN_CACHE.equals(action))
					&& intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null) {
				// The track is found by its source URL; a URL not in the playlist (-1) is ignored.
				int index = playlist.indexOf(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
				if(index >= 0) {
					playTrackAt(index);
				}
			}
		}
	}

	/**
	 * Keeps the controls in step with the service's broadcasts, and ignores all of them while the
	 * service is playing a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(isPlayingCurrentPlaylist()) {
				if("com.meldetec.suaraburungkakatuaoffline.broadcast.STATE_CHANGED".equals(action)) {
					final String stateKey = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.STATE");
					intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);
					// The state travels as an enum name and is turned back into a PlaybackState.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateKey);
					switch(state) {
					// Preparing shows pause and zeroes the progress; Stopped resets the progress
					// and clears the title unless it already says no_track; Playing restarts the
					// progress loop; Paused shows play and starts blinking.
					case Preparing:
						if(audioService != null) {
				    		setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
				    		setTrackTitleText("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
			            stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink(); 
						break;
					default:
						break;
					}
					
					// The list is redrawn after every state change so the rows reflect the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.meldetec.suaraburungkakatuaoffline.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						// Seeks reported by the service move the bar and the time text without
						// waiting for the next progress tick.
						int seekPosition = intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if("com.meldetec.suaraburungkakatuaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    		// Empty or missing text becomes no_track. While the service is stopped, new
		    		// text is replaced by an empty title unless the title currently reads
		    		// no_track.
		    		String text = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.NOW_PLAYING_TEXT"); 
		    		if(text != null && text.length() != 0) {
						if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
				    		if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
				    			text = "";
				    		}
						}
		    		}
		    		else {
		    			text = getString(R.string.no_track);
		    		}
					setTrackTitleText(text);
				}
				else if("com.meldetec.suaraburungkakatuaoffline.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				}
				else if("com.meldetec.suaraburungkakatuaoffline.broadcast.ERROR".equals(action)) {
					// Show the error in the track title
					String errorMessage = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.ERROR_MESSAGE");
					// A service error message replaces the track title text.
					if(errorMessage != null) {
			    		setTrackTitleText(errorMessage);
					}
				}
			}
			else {
				// Ignore other playlist
			}
		}
	}
	
	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts and takes no action for
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
    	@Override
        public void onReceive(Context context, Intent intent)
        {
    		String action = intent.getAction();
    		if("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.RINGTONE_SET".equals(action))
    		{
    		}
    		else if("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.ERROR".equals(action))
    		{
    		}
        }
    }
}
