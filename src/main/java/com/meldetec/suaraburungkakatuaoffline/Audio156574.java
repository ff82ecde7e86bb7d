/*
 * Shows a list of audio tracks in a RecyclerView and plays them through a bound AudioService, with
 * a seek bar, time labels, play/pause/prev/next buttons and shuffle and repeat toggles. The
 * playlist is built at once from four string-array resources, or, when those resources need
 * expanding, loaded, expanded and saved by Audio156574_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist for the list and the service. onStart binds
 * AudioService and AudioCacheService and registers four receivers, and onStop undoes all of it; on
 * connection the activity and the service agree on one playlist. A per-track context menu sets a
 * track as ringtone, notification or alarm sound after a chain of write-settings and storage
 * permission steps, shares it, shows its metadata in managed dialogs, or drives the cache service.
 * Shuffle and repeat modes live in one SharedPreferences file and are read back whenever a
 * control, menu or new playlist needs them.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * Listens to its own control buttons through onClick, and to row clicks and row context menus from
 * AudioListAdapter, which receives this activity as both listeners in refreshPlaylistView.
 */
public class Audio156574 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
		AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Null until onServiceConnected runs and again after onDestroy, so nearly every use is
     * guarded; isPlayingPlaylist also returns false while it is null.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; playTrackAt reads
     * it to choose between binding now and refreshing the seek bar.
     */
    private boolean serviceBound;
    /**
     * Set whenever bindService is called for AudioService and cleared in onStop, so onStart does
     * not bind a second time while a connection is still on its way, and onStop unbinds even if
     * the connection never arrived.
     */
    private boolean bindPending;
    /**
     * On connection the activity stores the service, refreshes the seek bar, resumes blinking if
     * paused, reconciles playlists and redraws the shuffle and repeat icons from stored
     * preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder is expected to carry the AudioService through its reference field; a
            // different binder type would fail this cast.
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            // Update seekbar
            updateSeekBar();

            // Make the current time blink again if playback is paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciliation: a non-empty service playlist that matches ours replaces ours, so
            // both sides share one object with the service's cursor and state; an empty or missing
            // one receives ours instead.
            if ((playlist != null) && (audioService != null)) {
                // If the service playlist matches our own playlist, take over the service playlist
                // and update our display. If the service has no playlist, pass ours to it
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        // From here on the list shows the service's instance, so cursor moves made
                        // by the service appear in the rows after the adapter is told about it.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoAdvance(false);

                        // Tell the RecyclerView about the new playlist it needs to display
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoAdvance(false);
                }

				// The resume check is consumed once: the first track starts and the flag drops so
				// a later reconnection does not restart playback.
				if (needsResumeCheck) {
					playTrackAt(0);
					needsResumeCheck = false;
				}
            }

            // Fetch playlist modes (repeat/shuffle) from SharedPreferences, if possible
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps pointing at the last service object
        // until onDestroy nulls it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart and unbound in onStop; the context menu download and delete actions fall
     * back to startService intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private PlaybackTracker playbackTracker;
    /**
     * On connection the service is switched to this screen's cache file, named from the class
     * label as Audio156574_cache.dat, and a fresh CacheSyncTask starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;

            // Ensure that we are always on the right cache file
            cacheService.switchCacheFile("Audio156574" + "_cache.dat");

            // The task reads the activity's playlist and services from its background thread, so
            // the activity reference is set before execute; onStop cancels and drops it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio156574.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playbackTracker = null;
        }
    };

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, onStop unregisters and nulls it, so a second onStart never registers twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private Audio156574.CacheSyncTask cacheTask;

    /**
     * Content view of the info dialog, inflated in onCreateDialog for id 2; updateTrackInfoViews
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog: 0 for a fresh display, the saved value after recreation,
     * applied by a posted scrollTo in updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * Text currently shown in the info dialog; showTrackInfo fills these, onSaveInstanceState
     * saves them and onCreate restores them, so the dialog survives recreation without a new
     * lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being looked up; set before showDialog(3), cleared when the result
     * is shown, the lookup is cancelled or the asset fails to open, and saved as GettingTrackInfo
     * so a recreated activity resumes the lookup.
     */
    AudioItem pendingTrack;
    /**
     * The lookup now running, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose url equals this value is not queried online; onPrepareDialog shows it
     * with empty metadata. Declared volatile so a write from another thread is visible here.
     */
    volatile String lastBadStreamUrl;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved,
     * restored and compared with the no_track string.
     */
    private String statusText;

    /**
     * Created with the activity, so its runnables execute on the thread that built it;
     * showTrackInfo and onPrepareDialog post UI work through it.
     */
    private final Handler handler = new Handler();

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible; it is started while
     * paused and stopped, with the label forced visible, on Preparing, Playing, Stopped and in
     * onStop.
     */
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        // Flip so the next run shows the opposite state.
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Reads the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service is still playing, so the loop ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progressPos = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (progressPos != -1) {
                        seekBar.setProgress(progressPos);
                        String timeString = TimeFormatter.format(progressPos);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(progressPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Tints the player controls: -1 takes the active tint from the toolbar theme, any other value
     * is used as given. Called from onCreate with -1 and again from onToolbarSwatchReady once
     * swatch colours are known.
     */
    private void applyColorTheme(int themeSwatchColor) {
        if (themeSwatchColor == -1) { // Take the colour from the toolbar theme
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // A theme id of 0 leaves activeTint at its previous value, the initial field value
                // on first use.
                activeTint = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeTint = themeSwatchColor;
        }

        // The inactive tint starts equal to the active one and is replaced by a colour derived
        // from the toolbar theme, with activeTint passed as the second argument.
        inactiveTint = activeTint;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
        }

        // Play, pause, title, times, prev and next get the active tint; the shuffle and repeat
        // indicators get the inactive one, and updateShuffleIcon and updateRepeatIcon switch them
        // to active when their mode is on.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeTint);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeTint);
        }
    }

    /**
     * Display a Toast on the screen
     *
     * @param message The message to display
     */
    private void showToast(String message) {
        // Null or empty messages show nothing; one Toast is created lazily and reused, so
        // successive calls update the same toast instead of creating a new one each time.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons report to the same click listener, which tells them apart by the button
     * constant; dismissing the dialog any other way calls noAction.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener yesAction,
                                      DialogInterface.OnCancelListener noAction) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, yesAction)
                .setNegativeButton(android.R.string.cancel, yesAction)
                .setOnCancelListener(noAction)
                .create()
                .show();
    }

    /**
     * First step of the sound chain on devices that refuse system-settings writes: remembers the
     * request, then on OK opens the system screen with request code 50, which onActivityResult
     * matches to continue with requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry for this application
                                // itself.
                                i.setData(Uri.parse("package:com.meldetec.suaraburungkakatuaoffline"));
                                startActivityForResult(i, 50);
                                break;
                            }
                            // Any other button value falls into the negative case and drops the
                            // pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                    }
        );
    }

    /**
     * Second step of the sound chain; type 1, 2 or 3 means ringtone, notification or alarm and
     * also serves as the permission request code, so onRequestPermissionsResult can map the answer
     * back to a sound type.
     */
    private void requestStoragePermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionIndex = position;

        // If we have the permission, set the sound directly. If not, ask for it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the user first sees an explanation, and only OK repeats the
            // system request; otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int choice) {
                                    switch (choice) {
                                        case DialogInterface.BUTTON_POSITIVE: {
                                            // Call the request permissions method once more
                                            ActivityCompat.requestPermissions(Audio156574.this,
                                                    new String[] {
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingPermissionType);
                                            break;
                                        }
                                        default:
                                        case DialogInterface.BUTTON_NEGATIVE: {
                                            pendingPermissionType = -1;
                                            pendingPermissionIndex = -1;
                                            break;
                                        }
                                    }
                                }
                            },
                        new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface d) {
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                }
                            }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Just directly perform the action, we have that permission
            switch (type) {
                // With storage permission already granted the sound is set at once and the pending
                // request is cleared, since no answer will arrive later.
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * -1 in both means no sound request is waiting; they are set before any dialog, cleared on
     * every outcome, and saved across recreation as PendingRequestCode and PendingRequestArg.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Sets the given item as ringtone, notification sound or alarm sound.
     *
     * @param position The item to set as the sound
     * @param type The type of sound. Should be RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, etc.
     */
    private void setAsSound(int position, int type) {
        // Any storage state other than mounted is refused before the playlist is consulted.
        boolean isReadable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and, for ringtones only, a phone; the first failing check shows a toast and nothing else
        // happens.
        if (isReadable) {
            if (playlist != null) {
                AudioItem item = null;
                // An index outside the playlist leaves item null, which ends in the
                // could-not-get-item toast instead of an exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.get(position);
                }
                if (item != null) {
                    if (item.media.isLiveStream()) {
                        // Live streams cannot be set as a sound
                        Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream,
                                            getRingtoneTypeName(type)),
                                    Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Only the ringtone type is refused on devices without telephony;
                        // notification and alarm sounds go ahead.
                        Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; its result comes back as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its user-visible name for the error toasts; setAsSound, its
     * only caller here, passes just the three handled constants.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            // Any other type throws IllegalArgumentException.
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

    /**
     * The activity's playlist; null until built in onCreate or delivered by the playlist manager,
     * and it may be replaced by the service's own instance on connection.
     */
    private Playlist playlist;
    /**
     * True when the track resources need expanding; it decides between the loader path and the
     * direct build, whether the refresh action appears, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    private boolean needsResumeCheck;
    /**
     * Background colour of the music controls bar, set in onToolbarSwatchReady when the swatch is
     * not -1.
     */
    private int toolbarSwatchColor;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotationValue = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo and the share texts use it to
     * fetch the app label.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Gates for the context menu entries and the toolbar share action; onContextItemSelected
     * checks them again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist state name and
     * current index in this activity's private preferences; refreshPlaylistView scrolls back to
     * listIndex. Runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before expandPlaylist
                    // or the next screen runs.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Method that sets the correct repeat mode icon on the audio player controls. The repeat mode
     * icon tells the user if they'll be repeating a single track, the entire playlist or not.
     *
     * @param repeatMode The new mode of the repeat icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS share one drawable and differ only by tint, inactive versus active;
        // ONE_TRACK uses the repeat-one drawable in the active tint. Unknown values fall into the
        // OFF branch.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Call this when the user interacts with the UI to set the repeat mode
     *
     * @param mode The new repeat mode.
     * @param toast The Toast message to show to the user when the repeat mode has changed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the local playlist, the icon and the shared preferences
        // under REPEAT_MODE; a null or empty message, as sent by the options menu, shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Method that loads the repeat mode from SharedPreferences and returns it
     * @return The stored repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Reads REPEAT_MODE, defaulting to OFF when the key is missing; the playlist, service and
        // OFF fallbacks below apply only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Method that sets the correct shuffle mode icon on the audio player controls
     *
     * @param shuffleMode The new mode of the shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE changes only the tint
        // and leaves the drawable as it is. Unknown values fall into the SEQUENTIAL branch.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Call this when the user interacts with the UI to set the current shuffle mode
     *
     * @param mode The new shuffle mode. Must be Playlist.ShuffleMode.SEQUENTIAL or Playlist.ShuffleMode.SHUFFLE.
     * @param toast The Toast message to show to the user when the shuffle mode has changed.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Choosing SHUFFLE reorders the local playlist right away; choosing SEQUENTIAL only
        // records the mode here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service playlist gets the same mode, whether or not it is the list this activity
        // shows.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service playlist too, unless it already has the same order as our own
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when contentEquals reports that it differs
                // from the activity's list; with no local playlist it is shuffled unconditionally.
                boolean needsShuffle = true;
                if (playlist != null) {
                    needsShuffle = !servicePlaylist.contentEquals(playlist);
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE in the same preferences file as the repeat mode;
        // loadShuffleMode reads it back.
        SharedPreferences settings = getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Method that loads the shuffle mode from SharedPreferences and returns it
     * @return The stored shuffle mode
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallbacks apply only when no
        // preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            String shuffleModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Given an AudioItem, this routine returns the "Listening to ..." text, for sharing, for example.
     *
     * @param item The AudioItem to get the artist/album/etc. information from
     * @return The "Listening to ..." text
     */
    private String getListeningText(AudioItem item) {
        // Example: title Song, artist A, no album, year 1999 and url u give Song (A, 1999) u,
        // wrapped by the listening_to string; a missing title gives the url alone, and with
        // neither the result is empty.
        String song = "";
        if (item != null) {
            song = item.title;
            // Without a title only the url is used and the artist, album and year are ignored.
            if ((song == null) || (song.length() <= 0)) {
                String uriString = item.url;
                if (uriString != null && uriString.length() > 0) {
                    song = item.url;
                } else {
                    song = "";
                }
            } else {
                // Track title is present, see if more bits of information are available
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                artist = (artist == null) ? "" : artist;
                album = (album == null) ? "" : album;
                year = (year == null) ? "" : year;

                boolean artistPresent = (artist.length() > 0);
                boolean albumPresent = (album.length() > 0);
                boolean yearPresent = (year.length() > 0);

                // Present extras are joined with commas inside one pair of parentheses, so artist
                // and year without album read (A, 1999).
                if (artistPresent || albumPresent || yearPresent) {
                    song += " (";

                    if (artistPresent) {
                        song += artist;
                        if (albumPresent) {
                            song += ", " + album;
                        }
                        if (yearPresent) {
                            song += ", " + year;
                        }
                    } else if (albumPresent) {
                        song += album;
                        if (yearPresent) {
                            song += ", " + year;
                        }
                    } else if (yearPresent) {
                        song += year;
                    }

                    song += ")";
                }

                // The url is appended after a space only when the item reports one.
                if (item.hasUrl()) {
                    if (song.length() > 0) {
                        song += " ";
                    }
                    song += item.url;
                }
            }
        }

        // An empty result stays empty instead of producing the listening_to text with nothing in
        // it, so callers can fall back to the app label.
        return (song.length() > 0) ? getString(R.string.listening_to, song) : "";
    }

    /**
     * Method that starts the progress "spinner" on the Toolbar.
     */
    private void startRefreshSpinner() {
        // Without a refresh item yet the request is remembered in refreshSpinning, and
        // onCreateOptionsMenu starts the spinner once the item exists.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress
            );
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Method that stops the progress "spinner" on the Toolbar.
     */
    private void stopRefreshSpinner() {
        // Clears the remembered request too, so a menu built later does not start a spinner.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Method that expands the playlist.
     */
    private void expandPlaylist() {
        // Starts an expansion by the playlist manager; the result arrives as PLAYLIST_EXPANDED or
        // ERROR, either of which stops the spinner started here.
        Intent i = new Intent(
                "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio156574_PlaylistManager.class
        );

        // Built without tracks; the manager receives the track resources through the extras below,
        // while this object carries the storage key, owner class and the stored shuffle and repeat
        // modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio156574/playlist_626575_417767_156574";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist playlistTemp = builder.build();
        // Handed over through a static setter on the manager, not through the intent.
        Audio156574_PlaylistManager.setCurrentPlaylist(playlistTemp);

        // Resource ids of the four track arrays, the JSON file name Audio156574_playlist.json, and
        // a request to save after expanding.
        i.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio156574_track_files);
        i.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio156574_track_titles);
        i.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio156574_track_descriptions);
        i.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio156574_track_types);
        i.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", "Audio156574" + "_playlist.json");
        i.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        startRefreshSpinner();
    }

    /**
     * Method that launches the expandable playlist loader
     *
     * @param maxAge The maximum age of the stored playlist, in milliseconds
     */
    private void startPlaylistLoad(long maxAge) {
        // Asks the manager to load the saved JSON playlist; PLAYLIST_LOADED delivers it and
        // PLAYLIST_NOT_LOADED makes the receiver expand instead.
        Intent i = new Intent(
                "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.action.LOAD",
                null,
                this,
                Audio156574_PlaylistManager.class
        );

        i.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", "Audio156574" + "_playlist.json");
        // onCreate passes 86400000 ms, 24 × 60 × 60 × 1000 or one day, or 0 while the info dialog
        // is involved; onRestart passes one day.
        i.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(i);
    }

    /**
     * Whether the spinner should start once the refresh action is available
     */
    private boolean refreshSpinning;

    /**
     * Whether the Toolbar needs the refresh action
     */
    private boolean refreshNeeded;
    /**
     * Set in onCreateOptionsMenu when the refresh action is needed, null otherwise; the spinner
     * methods check it before touching the menu.
     */
    private MenuItem refreshItem;

    /**
     * The RecyclerView used to display the list of audio items
     */
    protected RecyclerView recyclerView;

    /**
     * The LayoutManager used for the RecyclerView above
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The seekbar used to provide seeking around with the currently playing track
     */
    private SeekBar seekBar;

    /**
     * The TextView that shows the status text, which might be the title of the currently
     * playing track, or the current state of the Player
     */
    private TextView trackTitleView;

    /**
     * The TextView that shows the current time position of the currently playing track
     */
    private TextView currentTimeView;

    /**
     * The TextView that shows the total time position of the currently playing track
     */
    private TextView totalTimeView;

    /**
     * This is used to tint the playback controls. It is replaced by the theme's color once known
     */
    private int activeTint = 0xDFFFFFFF;

    /**
     * This is used to tint the Shuffle and Repeat indicators when they're not active
     */
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * Visibility the next blink applies to the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Called when the write settings screen returns.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen; if the user granted the right
        // and a sound request is still pending, the chain continues with the storage step,
        // otherwise it is dropped.
        if (requestCode == 50) {
            boolean isSettable = canWriteSettings();
            if (isSettable) {
                if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 (API 23) no special grant exists and the result is true; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

    /**
     * Request codes 1, 2 and 3 are the sound types sent by requestStoragePermission; a refusal, or
     * a cancelled request with empty arrays, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every answer, including codes passed on to super.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Defers entirely to the base class.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons: play, pause and stop go to the service as intents; prev and next
     * go to the service when it plays this playlist and otherwise only move the local cursor;
     * shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts the current local index, or
            // 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist is true only when audioService is non-null, so the service is
                // reachable here.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // icon.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls and the list, restores saved state, then builds or requests the
        // playlist before volume, ads and tint are applied.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio156574_activity_title);

        // The controls layout is inflated into the stub; a null inflate result hides the stub
        // instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id it already has.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Buttons found here are kept in fields so updatePlayPauseVisibility can switch
            // between them without searching again.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // If it hasn't been set yet, reference the ImageButton used to Play
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // If it hasn't been set yet, reference the ImageButton used to Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // True when the previous instance was fetching or showing track info; it makes the
        // playlist load accept any stored age.
        boolean gettingTrackInfo = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        // Restore the state saved before the activity was re-created
        if (savedInstanceState != null) {
            // Keys mirror those written in onSaveInstanceState; missing pending values default to
            // -1, meaning nothing pending.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingPermissionType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPermissionIndex = savedInstanceState.getInt("PendingRequestArg", -1);

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingTrack means a lookup was interrupted.
            gettingTrackInfo = (pendingTrack != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored flags let the spinner and refresh action reappear after recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsResumeCheck = false;
        // A load or expansion already in progress is not started again; the activity waits for the
        // manager's broadcasts, handled by PlaylistManagerReceiver once onStart registers it.
        if (!Audio156574_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio156574_track_types, R.array.Audio156574_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day in milliseconds, 86400000, when the dialog is not involved; 0 otherwise.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Since we're not using an expandable playlist, instantly refresh the RecyclerView
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio156574/playlist_626575_417767_156574";
                // Non-expandable playlists come straight from the four string-array resources and
                // are shown at once.
                builder = builder.setTracks(this,
                    R.array.Audio156574_track_files,
                    R.array.Audio156574_track_titles,
                    R.array.Audio156574_track_descriptions,
                    R.array.Audio156574_track_types
                );
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();

                // The adapter is created here on first use with this activity as context and
                // listener.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the restored flags
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio156574_track_types, R.array.Audio156574_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Restarts the spinner while the manager is still expanding.
            if (Audio156574_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Start loading the ads */
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation recorded for later comparison.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // -1 makes applyColorTheme take its colour from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the lookup progress dialog; each is
     * created once per id until removeDialog, and onPrepareDialog runs on every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so updateTrackInfoViews and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Cancelling the progress dialog cancels the lookup, drops the pending track and
            // removes the dialog so the next request builds a fresh one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            // Other ids go to the base class.
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /** Clears the pending track-info lookup. */
    void resetTrackInfoState() {
        // Package-private, like the trackInfo fields, so other classes in this package can clear
        // the lookup.
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** Shows the info dialog from its top. */
    void prepareTrackInfo() {
        // A fresh display starts at the top of the dialog.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's views from the trackInfo fields; sections without text are hidden.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty title shows a placeholder string; the artist, album, year, stream and
                // description sections are hidden instead when empty.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section shows or hides its heading, divider and text together.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posted so the scroll happens after the dialog has laid out the new text.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Id 2 refreshes the visible dialog; id 3 starts the metadata lookup for pendingTrack,
     * choosing online, asset or file lookup by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The views are refreshed only while showingTrackInfo is set.
        if (id == 2 && showingTrackInfo) {
            updateTrackInfoViews();
        } else if (id == 3) {
            // Each lookup path stores its task in trackInfoTask so cancelling the dialog or
            // destroying the activity can stop it.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.media.isLiveStream()) {
                    // A live stream is queried online only when its url differs from
                    // lastBadStreamUrl. Otherwise the dialog is filled from the item with
                    // StreamMetadata.empty().
                    if (isNotLastBadStreamUrl(item.url)) {
                        pendingTrack = item;
                        // Results come back through a listener object that holds this activity and
                        // the item.
                        OnlineMetadataTask onlineTask = new OnlineMetadataTask(new Audio156574_StreamInfoListener(this, item));
                        trackInfoTask = onlineTask;
                        onlineTask.execute(new String[] {item.url});
                    } else {
                        // No online query is made; the dialog is filled from the item alone.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrack = item;
                    // Asset and file lookups report to the same listener.
                    TrackInfoCallback infoCallback = new Audio156574_TrackInfoListener(this, item);
                    // Asset tracks are opened relative to the playlist folder. For example, folder
                    // "music" and url "a.mp3" give "music/a.mp3", and a null or empty folder gives
                    // "a.mp3" alone.
                    if (item.isAsset()) {
                        // The asset is opened as a file descriptor on this thread and the
                        // descriptor is passed to the task.
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.url;
                            String folder = playlist.folder;
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If opening fails the lookup state is cleared before the fallback is
                            // posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                // Shows the item's own title and description after this prepare call returns.
                                handler.post(new Audio156574_ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        // Non-asset tracks are read from their url.
                        FileMetadataTask fileTask = new FileMetadataTask(infoCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] {item.url});
                    }
                }
            } else if (handler != null) {
                // Without a pending track the error runnable is posted instead of a lookup.
                handler.post(new Audio156574_ShowTrackInfoError(this));
            }
        }
    }

    /**
     * The share item becomes an always-visible toolbar icon when the share action is on, and is
     * removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If we have a SHARE action, add it as an Actionbar button
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only when the playlist is expandable; a spinner requested before
        // the menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items matching the stored modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // SHUFFLE selects shuffle_mode_on, anything else shuffle_mode_off.
                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedItem = shuffleMenu.findItem(shuffleId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatId;
                // Modes without their own item are shown as off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = repeatMenu.findItem(repeatId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the caller reports playing
     * and the service is on this playlist.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // Playback of some other playlist counts as not playing for this screen.
        playing = (playing && isPlayingPlaylist());

        // If it hasn't been set yet, reference the ImageButton used to Play
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // If it hasn't been set yet, reference the ImageButton used to Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text prefers the service's now-playing text plus the current url, then the
            // local current item, then the app label.
            case R.id.share: {
                String msgBody = "";

                // Example: now-playing text X and current url u give the listening_to text for X
                // followed by a space and u; the no_track string is left out.
                if ((audioService != null) && audioService.hasTrack()) {
                    String stateText = audioService.getNowPlayingText();
                    if ((stateText != null) && (stateText.length() > 0) && !stateText.equals(getString(R.string.no_track))) {
                        msgBody = getString(R.string.listening_to, stateText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (msgBody.length() > 0) {
                            msgBody += " ";
                        }
                        msgBody += currentItem.url;
                    }
                } else if (playlist != null) {
                    // Index -1 means no current local track, so the text stays empty.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrent();
                        msgBody = getListeningText(currentItem);
                    }
                }

                // Empty text falls back to the listening_to text with the app label.
                if (msgBody.length() == 0) {
                    msgBody = getString(R.string.listening_to, AppInfo.getAppLabel(this, themeId));
                }

                // A plain-text ACTION_SEND intent.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            }

            // The list position is saved before the playlist is expanded again.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            }

            // Both shuffle cases leave handled false, so the item also goes to super.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat changes apply only when a playlist exists; otherwise handled stays false and
            // super receives the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Shows a no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // If we did not process it, call up to super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the track index and the group id carries the action. Groups 1 to 4 and 6
     * are the ones added in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Unknown groups leave handled false and go to super.
        boolean handled = false;

        int index = item.getItemId();
        // -1 means the item carries no track index.
        if (index != -1) {
            switch (item.getGroupId()) {
                // Sound entries first check whether the app may write system settings, and go
                // through the settings screen only when it may not.
                case 1: { // Ringtone
                    if (showRingtoneMenu) {
                        boolean isSettable = canWriteSettings();
                        if (isSettable) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    // The item is consumed even when its menu flag is off.
                    handled = true;
                    break;
                }
                case 2: { // Notification
                    if (showNotificationMenu) {
                        boolean isSettable = canWriteSettings();
                        if (isSettable) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: { // Alarm
                    if (showAlarmMenu) {
                        boolean isSettable = canWriteSettings();
                        if (isSettable) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: { // Share
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        String listeningText = "";

                        // An index without an item shows the could-not-get-item toast and no
                        // share.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(index);
                            if (audioItem != null) {
                                listeningText = getListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppInfo.getAppLabel(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }

                // The info lookup runs from onPrepareDialog once showDialog(3) shows the progress
                // dialog.
                case 6: { // Get track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            audioItem.media.isLiveStream();

                            // Must be set before showDialog, since onPrepareDialog reads it.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }

                // Cache and download share this path and differ only in the autoplay flag: cache
                // asks to play when done, download does not.
                case 11: { // Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        // Non-cacheable items and live streams are ignored.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.media.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument is true here and false for download, matching
                                // the AUTOPLAY extra the intent path sends.
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                // Without a bound cache service an intent starts it;
                                // AudioCacheServiceReceiver plays the track when the download
                                // finishes or is already cached.
                                Intent intent = new Intent(
                                        "com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 12: { // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.media.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Cancelling needs a bound cache service; otherwise nothing happens.
                case 13: { // Stop downloading
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;
                }

                // Both play groups start the track at the given index.
                case 14: { // Play, when the item wasn't playing
                    playTrackAt(index);
                    handled = true;
                    break;
                }

                case 15: { // Play, when the item was currently playing
                    playTrackAt(index);
                    handled = true;
                    break;
                }

                // Pause and stop act only when the service holds this playlist and the index is
                // available.
                case 16: { // Pause
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(index);

                        if (isPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoAdvance(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case 17: { // Stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(index);

                        if (isPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoAdvance(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                // Rewinds the track when the service plays this playlist and clears its stored
                // progress in the cache, redrawing the list if anything changed.
                case 18: { // Reset item
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(index);

                        boolean redraw = false;
                        if (isPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoAdvance(false);

                            // Seek back to the start
                            audioService.seekTo(0);

                            // Progress is stored per url and set back to 0.
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(index), 0);
                            }

                            redraw = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(index), 0);
                            redraw = true;
                        }
                        if (redraw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Without a bound cache service a DELETE intent starts it.
                case 19: { // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                    "com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", audioItem.url);

                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }

        // Anything not handled above goes to the base class.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Every pause saves the list position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Done after super so the state reflects the activity as it leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Defers entirely to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * An expandable playlist is refreshed on return: an expanded one is expanded again, a saved
     * one reloaded if no older than a day, and other states do nothing.
     */
    @Override
    protected  void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // The stored status is read from the playlist manager.
            PlaylistStatus playlistStatus = Audio156574_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the stored playlist if it is not older than a day
                long maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Defers entirely to the base class.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Used to detect rotations
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Persist the audio item we're getting metadata about, so that in the case of screen rotation, we can resume
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // Persist the HTML in the case of screen rotation, so we know if we have new HTML or not
        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        // A sound request still waiting for a permission answer outlives recreation.
        savedInstanceState.putInt("PendingRequestCode", pendingPermissionType);
        savedInstanceState.putInt("PendingRequestArg", pendingPermissionIndex);
        // Persist the fact that we are showing data, so we can resume showing it if needed
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Persist the scroll position
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll position is read from the live view only while the dialog shows;
            // otherwise the key is left out and onCreate uses 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Persist the cached text data
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        // The info texts are saved even when no dialog is visible.
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Lets the recreated activity bring back the spinner and refresh action.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored through setTrackTitle in onCreate.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers; onStop mirrors each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get our appropriate audio player preference
        playerType = PodcastPreferences.getDefaultPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound && !bindPending) {
            // START action with player type 0; the connection callback finishes the setup.
            bindPending = true;
            Intent intent = new Intent(
                "com.meldetec.suaraburungkakatuaoffline.audio.action.START",
                null,
                this,
                AudioService.class
            );
            // The flag is set from bindService's result, so a failed bind leaves it false and the
            // next onStart tries again.
            intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound with its START action.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // AudioService status reporting
        if (audioReceiver == null) {
            // Actions the service receiver handles; TRACK_CHANGED is included in the filter too.
            IntentFilter audioFilter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Set ringtone status reporting
        if (ringtoneReceiver == null) {
            // The ringtone receiver listens for the set and error results.
            IntentFilter ringtoneFilter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Playlist loading/saving status reporting
        if (playlistReceiver == null) {
            // All five playlist manager broadcasts come to one receiver.
            IntentFilter playlistFilter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Only finished downloads and items already in the cache are reported.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED);
            filter.addAction(AudioCacheService.ALREADY_IN_CACHE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Update seekbar
        updateSeekBar();
    }

    /**
     * Saves the playlist, cancels the cache pass, unbinds, unregisters receivers and resets the
     * blink and spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Persist the playlist to a file, but not if an expand or save is in progress
        if (playlistExpandable && !Audio156574_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is saving or expanding.
            savePlaylist();
        }

        // Forget any pending/running cache pass
        if (cacheTask != null) {
            // Cancelling makes the running loop stop at its next check and onPostExecute skip the
            // redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the AudioService
        if (serviceBound || bindPending) {
            // Unbinds even if the connection has not arrived yet.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Unbinds the cache service when bound.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // AudioService status reporting
        if (audioReceiver != null) {
            // Each receiver is nulled after unregistering so onStart registers it again.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Ringtone status reporting
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // PlaylistManager status reporting
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The blink starts again when the service reconnects paused.
        if ((blinker != null) && (currentTimeView != null)) {
            // The label is left visible; onServiceConnected restarts the blink if the service is
            // paused.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dropping these references makes the next updateSeekBar look them up again and refill the
        // title from the service.
        trackTitleView = null;
        seekBar = null;

        // Also clears the remembered spinner request.
        stopRefreshSpinner();
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the service: it
     * unpins entries, queues auto-downloads and sets playing, streaming, paused or stopped states,
     * then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity we are associated with
         */
        Audio156574 activity;

        /**
         * Cancellation needs no cleanup.
         */
        @Override
        protected final void onCancelled() {
            // Intentionally empty
        }

        /**
         * Reads the activity's playlist and services directly.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any record changes.
            boolean refresh = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Read once before the loop so every item uses the same preferences.
                final boolean checkCache = CachePreferences.releaseUnused();
                final boolean autoDownload = CachePreferences.autoDownload();
                if (activity.audioService != null) {
                    // Status changes use the service's current item only when it plays this
                    // playlist; otherwise it is compared against AudioItem.empty().
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    // Each pass checks isCancelled so onStop can end it between items.
                    int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks; i++)
                    {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A pinned entry stays pinned only when releaseUnused is on and
                                // its file exists; with the preference off, or with the file
                                // missing, the pin is cleared.
                                if (cacheItem.pinned && !(checkCache && activity.cachedFileExists(key))) {
                                    activity.cacheService.setItemFlag(key, false);
                                    refresh = true;
                                }
                                // The state is read before any change this pass makes.
                                CacheItem.CacheState origState = cacheItem.state;
                                // It's in cache, now check its progress, ensuring it is updated if needed
                                if (autoDownload && (origState == CacheItem.CacheState.QUEUED)) {
                                    // Queued items are downloaded only when auto-download is on
                                    // and the item is cacheable and not a live stream.
                                    if (item.isCacheable() && !item.media.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((origState == CacheItem.CacheState.PLAYING) || (origState == CacheItem.CacheState.STREAMING)) {
                                    // A record marked playing or streaming that is not the
                                    // service's current item of this playlist is set to stopped.
                                    if (!isThisPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The current item gets streaming or playing while the service plays,
                            // paused while it is paused, and is left alone otherwise.
                            if (isThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin check runs.
                    int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks; i++)
                    {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.pinned && !(checkCache && activity.cachedFileExists(key))) {
                                    activity.cacheService.setItemFlag(key, false);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task uses raw Object types.
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRedraw = (Boolean) result;
            // A cancelled pass does not redraw.
            if (!isCancelled()) {
                if (needsRedraw && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty key and an existing file at the path the
     * service reports.
     */
    private boolean cachedFileExists(String key) {
        return (cacheService != null) && (key != null) && (key.length() > 0)
                && new File(cacheService.getItemPath(key)).exists();
    }

    /**
     * True while the info dialog is on screen; cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * A null url returns false, so a stream without a url is shown with empty metadata and not
     * queried.
     */
    private boolean isNotLastBadStreamUrl(String url) {
        return (url != null) && (!url.equals(lastBadStreamUrl));
    }

    /**
     * Looked up lazily in onCreate and updatePlayPauseVisibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looks the seek bar up again on each call, so it picks up a new layout after recreation.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Make sure we handle if the data restores from a Rotation
            if ((audioService == null) || (!isPlayingPlaylist())) {
                // Disabled unless the service plays this playlist.
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // Initialize the progress and show total time (duration)
                if (audioService.hasTrack()) {
                    // Progress values are in the same units as getDuration and getPosition,
                    // and TimeFormatter formats them.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refilled from the service only after the view reference was
                    // dropped by onStop or playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows 0 and 0:00.
                    int progressPos = audioService.getPosition();
                    if (progressPos != -1) {
                        seekBar.setProgress(progressPos);
                        String timeString = TimeFormatter.format(progressPos);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as total time.
                    int totalPos = audioService.getDuration();
                    if (totalPos != -1) {
                        String timeString = TimeFormatter.format(totalPos);
                        setTotalTimeText(timeString);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second update loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // With no track the bar stays at 0.
                    seekBar.setProgress(0);
                }

                // On listener to update the service from the UI
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the label follows the drag whenever the service exists.
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String timeString = TimeFormatter.format(progress);
                                    setCurrentTimeText(timeString);
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                // Play and pause visibility follows the service state.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when the service and playlist exist and the service's playlist matches ours.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Hands the playlist to the manager through the static setter and starts the SAVE action.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.action.SAVE",
                null,
                this,
                Audio156574_PlaylistManager.class
        );

        i.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", "Audio156574" + "_playlist.json");
        // Set before startService so the manager finds this playlist.
        Audio156574_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Moves the local cursor, hands the playlist to the service and starts the track at index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter; without an adapter or item nothing plays.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            // Pass the playlist to the service and say to play the current track
            audioService.setPlaylist(playlist);
            // The service receives the whole playlist and the track index travels in the intent
            // extra.
            audioService.trackIndex = 0;
            audioService.setAutoAdvance(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            // Same play action as the play button, but with the chosen index.
            intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // Look up the track title view again on the next update
            trackTitleView = null;

            // If the service isn't bound yet, bind to it now
            if (!serviceBound) {
                // An unbound service is bound with the same intent; onServiceConnected refreshes
                // the seek bar when it arrives.
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so the seek bar is refreshed now.
                updateSeekBar();
            }
        }
    }

    /*
     * Handles click events within the list
     */
    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /*
     * Handles context menu events within the list
     */
	@Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Item id carries the track index and group id the action; an invalid index adds nothing.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.get(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

			// The ringtone entry appears only on devices with telephony.
			if (showRingtoneMenu && hasPhoneService()) {
                int textResId = R.string.audio_context_menu_ringtone;
				menu.add(1, index, 0, textResId);
			}

			if (showNotificationMenu) {
                int textResId = R.string.audio_context_menu_notification_sound;
				menu.add(2, index, 0, textResId);
			}
			if (showAlarmMenu) {
                int textResId = R.string.audio_context_menu_alarm_sound;
				menu.add(3, index, 0, textResId);
			}

            if (showShareMenu) {
                int textResId = R.string.audio_context_menu_share;
                menu.add(4, index, 0, textResId);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Called when a lookup finishes; clears the lookup state and posts the UI work to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;

        // Do this on the UI thread
        if (handler != null) {
            // Runs on the handler's thread, which owns the dialogs.
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog first lets the next lookup build a new one.
                    removeDialog(3);

                    // Compared by reference with the object StreamMetadata.empty() returns; any
                    // other metadata fills the stream section.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String lineFeed = System.getProperty("line.separator");
                        // Example: title T and stream description D give T, two line separators,
                        // then D.
                        if (metadata.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineFeed + lineFeed + metadata.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value shows the online label.
                        trackInfoShoutcast = (metadata.online != 0) ?
                                                getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineFeed +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineFeed +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineFeed +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineFeed +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog refreshes the views.
                    showingTrackInfo = true;
                    updateTrackInfoViews();
                    showDialog(2);

                    isNotLastBadStreamUrl(item.url);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Cancels any running lookup and releases the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // Cleared after super so later callbacks find no service.
        audioService = null;
    }

    /**
     * Supplies the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This screen is a list, not a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A -1 toolbar swatch leaves the controls background unchanged; the active swatch goes to
     * applyColorTheme, which treats -1 as the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int activeItemSwatchColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        applyColorTheme(activeItemSwatchColor);
    }

    /**
     * Overrides the hook with no action.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reported type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * This screen handles no custom window colour.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared helper with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    /**
     * The toolbar is on.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Plays a finished or already cached download when it was requested with autoplay.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A finished or already cached download is played when it was asked for with autoplay.
            if ((AudioCacheService.DOWNLOADED.equals(action) || AudioCacheService.ALREADY_IN_CACHE.equals(action))
                    && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null) {
                // An unknown url gives -1 and nothing plays.
                int index = playlist.indexOf(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
                if (index >= 0) {
                    playTrackAt(index);
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, and ignores them while the service is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for other playlists are ignored.
            if (!isPlayingPlaylist()) {
                return;
            }

            // State changes set the title, play/pause buttons, blink and seek bar, then redraw the
            // list.
            if ("com.meldetec.suaraburungkakatuaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.STATE");
                intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing resets the position and shows pause.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position and clears the title unless it already reads no
                    // track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the status text unless it already says there is no track
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the seek bar.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused starts the blink.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meldetec.suaraburungkakatuaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update moves the bar and the label.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String timeString = TimeFormatter.format(seekPos);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.meldetec.suaraburungkakatuaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.NOW_PLAYING_TEXT");

                // When the service is stopped, clear the text unless it already says there is no track
                if ((text == null) || (text.length() == 0)) {
                    // Empty text becomes the no_track string.
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    // Example: with statusText null or no_track the text is kept; with any other
                    // statusText it becomes empty.
                    boolean skipChange = (statusText == null) || (statusText.equals(getString(R.string.no_track)));
                    if (!skipChange) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if (!"com.meldetec.suaraburungkakatuaoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.meldetec.suaraburungkakatuaoffline.broadcast.ERROR".equals(action)) {
                // Errors replace the title; TRACK_CHANGED reaches no branch.
                String message = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Looks the view up lazily.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looks the view up lazily.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even without a view.
     */
    private void setTrackTitle(String text) {
        // Kept for saving and comparisons.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Restores the service's playback position into the given playlist and hands it to the service.
     * In the Service vs. Activity wrangling, the Service wins all matches.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; without them nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Makes sure the playlist data is loaded before comparing.
                Playlist.ensureLoaded();
                // The cursor is recovered only when the service holds a different object from the
                // activity's playlist.
                if (!servicePlaylist.isSame(playlist)) {
                    // A service playlist that does not match the new one is left alone.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // 1st try: Use service playlist and state
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service cursor is used when it points at the item the service plays;
                    // otherwise the item is searched in the new playlist.
                    if ((currentIndex == -1)
                            || !AudioItem.isSameTrack(servicePlaylist.get(currentIndex), audioService.getCurrentItem())) {
                        // 2nd try: Look up the service's current item by item or by url
                        AudioItem audioItem = audioService.getCurrentItem();
                        // Searches by item first, then by url.
                        if (audioItem != null) {
                            // Example: service cursor 3 holds a different item; the service's item
                            // found at 5 in the new list gives index 5.
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // Validate the index cursor position
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // An invalid index leaves the new playlist's cursor as it was.
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Set the new data on the service
            audioService.setPlaylist(newPlaylist);
            // The service then receives the new playlist.
            audioService.trackIndex = 0;
        }
    }

    /**
     * Turns playlist manager broadcasts into a new playlist, a new expansion or a stopped spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Decides whether the service receives the playlist directly below.
            boolean doUpdate = true;
            String action = intent.getAction();
            // A loaded playlist replaces ours with the stored modes, then is synced, shown, saved
            // back and given to the service.
            if ("com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only give the service our playlist if it has none or is already playing this one
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    // No service, or a service busy with another playlist, keeps its own.
                    doUpdate = false;
                }

                // It's possible we just rotated, in which case we might already have
                // a playlist established
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Stored modes win over any modes the loaded file carried.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands its playlist over through a static getter.
                Playlist loadedPlaylist = Audio156574_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Adopted only when the manager returns one.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Recovers the service's cursor and state.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Saves the loaded playlist back to the file.
                    savePlaylist();

                    // doUpdate true implies the service is non-null.
                    if (doUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Refreshes the seek bar and blink for the new playlist.
                    updateSeekBar();

                    // A paused service of this playlist blinks again.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file triggers an expansion.
                expandPlaylist();
            } else if ("com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, without saving or refreshing the seek bar.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    doUpdate = false;
                }

                // It's possible we just rotated, in which case we might already have
                // a playlist established
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Adopted only when the manager returns one.
                Playlist expandedPlaylist = Audio156574_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (doUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist arrived.
                stopRefreshSpinner();
            } else if (!"com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.meldetec.suaraburungkakatuaoffline.Audio156574.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An expansion error stops the spinner; other statuses and PLAYLIST_SAVED take no
                // action.
                String status;
                PlaylistStatus playlistStatus;
                status = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
                    // Only ERROR_EXPANDING acts.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Method that populates the RecyclerView with the playlist
     */
    private void refreshPlaylistView() {
        // Creates the adapter on first use with this activity as context and both listeners, and
        // later only swaps its playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio156574
                ));
            } else {
                // An existing adapter keeps its state and receives the new playlist.
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row saved by savePlaybackState, or to 0.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int lastPos = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastPos);
                }
            }

            // The resume check runs once, when a playlist and service both exist.
            if (needsResumeCheck && (playlist != null) && (audioService != null)) {
                // Start from the first track if the service is stopped, or paused on another playlist
                boolean isSame = playlist.matches(audioService.getPlaylist());
                // Example: an idle service, or one paused on another playlist, starts track 0; a
                // service paused on this playlist keeps its place.
                boolean startAtTop = (audioService.isIdle() || (audioService.isPaused() && !isSame));
                if (startAtTop) {
                    playTrackAt(0);
                }

                needsResumeCheck = false;
            }
        }
    }
}
