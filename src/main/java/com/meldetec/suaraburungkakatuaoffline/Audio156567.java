/*
 * Shows a fixed list of bundled audio tracks, plays them through a bound AudioService, and keeps
 * play/pause buttons, a seek bar, time labels and a title line in step with that service. The
 * playlist is built straight from resource arrays or, when it is expandable, loaded or expanded by
 * Audio156567_PlaylistManager. The manager answers with broadcasts that PlaylistManagerReceiver
 * handles, and syncServicePlaylist then hands the new list to the service. onStart binds the audio
 * and cache services and registers four receivers, and onStop undoes each of these, so service
 * callbacks and broadcasts only arrive between those two calls. Shuffle and repeat modes are
 * stored in a shared preferences file and read back by getShuffleMode and getRepeatMode. A
 * long-press menu sets tracks as ringtone, notification or alarm sound through a chain of
 * permission steps, and also drives sharing, cache actions and a track-info dialog filled by
 * background metadata tasks.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.Manifest;
import android.annotation.TargetApi;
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

import com.meldetec.suaraburungkakatuaoffline.AudioService.PlaybackState;
import com.meldetec.suaraburungkakatuaoffline.CacheItem.CacheState;
import com.meldetec.suaraburungkakatuaoffline.Playlist.AdvanceReason;
import com.meldetec.suaraburungkakatuaoffline.Playlist.PlaylistLoadMode;
import com.meldetec.suaraburungkakatuaoffline.Playlist.RepeatMode;
import com.meldetec.suaraburungkakatuaoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the transport buttons and the adapter's track-click and
 * context-menu listener; refreshList passes this object for those roles when it creates the
 * AudioListAdapter.
 */
public class Audio156567 extends AndromoActivity implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener, View.OnClickListener{
    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop; it receives the outcome of the service that setAsSound starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private static boolean sFirstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The trackInfo* strings hold the text of the track-info dialog: showTrackInfo fills them,
     * updateTrackInfoViews copies them into the views, and onSaveInstanceState and onCreate carry
     * them across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * Item whose info lookup is in progress; it is set from the context menu or from saved state,
     * read by onPrepareDialog, and cleared by showTrackInfo, a cancelled progress dialog or
     * onDestroy. Saved under "GettingTrackInfo", so a recreated activity sees it and treats the
     * dialog as still opening.
     */
    AudioItem pendingItem;
    /**
     * Cached title view, found lazily by setTitleText; playTrack and onStop set it to null so the
     * next call looks the view up again, and updateSeekBar treats null as a cue to reload the
     * title from the service.
     */
    private TextView titleView;
    /**
     * Vertical scroll offset of the info dialog; captured in onSaveInstanceState and reapplied
     * after the description text is set, so a rotated screen keeps its reading position.
     */
    int trackInfoScrollY;
    /**
     * -1 means the theme id has not been looked up; onCreate fills it from AppInfo, and sharing
     * uses it to get the app label.
     */
    int themeId = -1;

    /**
     * Pending sound request: 1 ringtone, 2 notification, 3 alarm, -1 none; pendingTrackIndex is
     * the playlist index it applies to. Both go back to -1 once the request is carried out,
     * declined or cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Id of the track-info dialog; TRACK_INFO_DIALOG + 1 is the progress dialog shown while the
     * metadata is being fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    private boolean shareEnabled = true;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    private Toast toast = null;
    /**
     * Tint for the playback controls and texts; applyThemeColors replaces this starting value
     * during onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    protected LinearLayoutManager layoutManager;

    /**
     * Turns the audio service's broadcasts into control updates. Every action is ignored unless
     * isPlayingCurrentPlaylist is true, so events about a different playlist in the shared service
     * leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.meldetec.suaraburungkakatuaoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.STATE");
                    intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState and NullPointerException when the extra is missing.
                    PlaybackState state = PlaybackState.valueOf(stateName);


                    // Paused stops the blinking of the time label; Stopped, Playing and Preparing
                    // start it, and Stopped and Preparing also put the seek bar and time back to
                    // zero. Other states only trigger the list redraw below.
                    switch (state) {
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;

                        case Stopped:
                            // The seek bar reference is dropped in onStop, so it is found again
                            // here before being reset.
                            if (seekBar == null) {
                                seekBar = ((SeekBar)findViewById(R.id.seekbar));
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is blanked, except when it already shows the
                            // no-track text, which stays visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                // While preparing, the service's now-playing text is shown before
                                // any audio starts.
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                    }


                    // Rows are redrawn so the per-track state the adapter shows follows the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.meldetec.suaraburungkakatuaoffline.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        // The position is in the same units as the seek bar's max, which
                        // updateSeekBar sets from getDuration, so it can be used as progress
                        // directly.
                        int seekPosition = intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.meldetec.suaraburungkakatuaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.NOW_PLAYING_TEXT");

                    // A missing or empty text becomes the no-track string. A real text received
                    // while the service is stopped is replaced by "" unless the title already
                    // shows no-track; this mirrors the Stopped branch above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0){
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTitleText(nowPlayingText);
                }
                else if ("com.meldetec.suaraburungkakatuaoffline.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.meldetec.suaraburungkakatuaoffline.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.ERROR_MESSAGE");

                    // A null message leaves the current title unchanged.
                    if (msg != null) {
                        setTitleText(msg);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist while keeping the modes stored in preferences; NOT_LOADED starts an expansion from
     * the resource arrays; an ERROR carrying ERROR_EXPANDING clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service is switched to the new list
                // only when it has none or its list matches the old one, so a different list
                // already playing is left alone.
                boolean setService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in this static slot; null means there is nothing
                // to adopt and the broadcast is ignored.
                Playlist savedPlaylist = Audio156567_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // Repeat and shuffle modes come from preferences rather than from the loaded
                    // file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted list, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        // trackIndex is reset to 0 after each setPlaylist call in this class.
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service keeps the time label still instead of blinking.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // that ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio156567_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist was adopted.
                hideRefreshProgress();
            }
            else if ("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a status name that is not in PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for DOWNLOADED and ALREADY_IN_CACHE, the results of the download
     * actions in onContextItemSelected.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A finished or already cached download is played when it was asked for with autoplay.
            if ((AudioCacheService.DOWNLOADED.equals(action) || AudioCacheService.ALREADY_IN_CACHE.equals(action))
                    && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null) {
                // The download is matched by its source URL; -1 means the track is not in this
                // playlist and nothing plays.
                int index = playlist.indexOf(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-item flags and states into line with the
     * playlist and the audio service. cacheConnection sets activity before execute, which is
     * required because every step reads through it, and onStop cancels the task. The result says
     * whether anything changed, and only then is the list redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio156567 activity;

        protected final void onPostExecute(Object result) {
            // The result is the Boolean built at the end of doInBackground; a cancelled task skips
            // the redraw.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] unused) {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is examined and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean releaseUnused = CachePreferences.releaseUnused();
                boolean autoDownload = CachePreferences.autoDownload();

                if (activity.audioService != null) {
                    // When the service plays another list, playingItem is AudioItem.empty(), so no
                    // item here counts as the one playing.
                    boolean playingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The size is read once and the loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);

                        if (item != null) {

                            String itemUri = item.url;
                            boolean playingThis = item.isSameTrack(playingItem);

                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                // A pinned item's flag is cleared when releaseUnused is off or its
                                // cache file is gone; for example, with releaseUnused on and the
                                // file present, the pin stays.
                                if (cacheItem.pinned) {
                                    if (!releaseUnused || !cacheFileExists(activity, itemUri)) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.state;

                                // With auto-download on, a QUEUED item that is cacheable and not a
                                // live stream is queued for download with both flags false, the
                                // same call the manual download entry uses.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.media.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }

                                }
                                else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    if (!playingList || !playingThis) {
                                        activity.cacheService.setItemStatus(itemUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; other service states leave its status as it is.
                            // changed is set even if the status was already the same, so the list
                            // is redrawn.
                            if (playingList && playingThis) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri, CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the pin flags are reconciled; play states
                    // are left alone.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);

                        if (item != null) {

                            String itemUri = item.url;

                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                if (cacheItem.pinned) {
                                    if (!releaseUnused || !cacheFileExists(activity, itemUri)) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object.
            return new Boolean(changed);
        }
    }

    /**
     * Last text given to setTitleText; it is compared with the no-track string by the receiver and
     * saved as "StatusText".
     */
    private String statusText;
    /**
     * True while the info dialog is meant to be on screen; cleared by its OK button or by
     * cancelling it, and saved across recreation.
     */
    boolean showingTrackInfo;
    private TextView currentTimeView;

    /**
     * Set in playlistConnection.onServiceConnected and cleared in onDestroy; most callers check it
     * for null.
     */
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, bindRequested when bindService is called;
     * onStart checks both to avoid a second bind, and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;

    /**
     * The list shown by the adapter. It is replaced by the service's instance when the two match
     * in onServiceConnected, and by the manager's list when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * When true, refreshList or the service connection starts track 0 and then clears it; onCreate
     * sets it to false.
     */
    private boolean pendingRefresh;


    /**
     * Bound cache service and its flag; cacheTask is the sync pass started when the binding
     * connects.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private int inactiveColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean bindRequested = false;
    private CacheStore playlistLoadTask;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    /**
     * These flags decide both which context-menu entries appear and whether a chosen entry is
     * acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuVisible = true;
    private MenuItem refreshMenuItem;
    private TextView totalTimeView;
    /**
     * Toggled on each blink tick to alternate the time label between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays describe a playlist the manager must expand; it decides whether
     * onCreate, onRestart and onStop involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu applies
     * it once refreshMenuItem is set.
     */
    private boolean progressPending;
    private boolean retainingInstance;
    /**
     * Main-thread handler used to post dialog work from the metadata callbacks.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;


    /**
     * URL for which online metadata is not fetched: a live stream with this URL gets an info
     * dialog with empty metadata. Being volatile, a write from any thread is seen by the main
     * thread.
     */
    volatile String lastBadStreamUrl;
    /**
     * Metadata task being run for the info dialog; cancelling the progress dialog or destroying
     * the activity cancels it.
     */
    TrackInfoTask currentTask;
    private int toolbarColor;

    /**
     * Storage step of setting a sound. The request is stored first; if write access to external
     * storage is held, setAsSound runs at once and the request is cleared, otherwise the system is
     * asked, after an explanation dialog when Android says one should be shown. The answer reaches
     * onRequestPermissionsResult with the type as request code (1 ringtone, 2 notification, 3
     * alarm).
     */
    private void requestStoragePermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored field is used as request code, so it carries the type
                                // that is still pending when the user confirms.
                                ActivityCompat.requestPermissions(Audio156567.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, and any other button value, drop the
                                // pending request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission already held: the sound is set now, with the RingtoneManager type that
            // matches the request code.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // maxAgeMillis is the maximum age in milliseconds passed to the manager with the playlist
        // file name.
        Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.action.LOAD", null, this, Audio156567_PlaylistManager.class);

        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", "Audio156567_playlist.json");
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // The manager answers asynchronously with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles.
        startService(intent);
    }

    /**
     * Final step of the info lookup, given the item and any stream metadata. currentTask and
     * pendingItem are cleared at once, so a recreation does not restart the lookup, and the dialog
     * work is posted to mainHandler so a caller on any thread can use it.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(TRACK_INFO_DIALOG + 1);

                    // Real metadata adds the stream's description to the title and builds the
                    // status lines; empty metadata leaves just the item title. For example,
                    // description "Live" gives "Title", a blank line, then "Live".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked here, so updateTrackInfoViews hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    updateTrackInfoViews();
                    // showDialog leads to onPrepareDialog, which fills the views again because
                    // showingTrackInfo is now true.
                    showDialog(TRACK_INFO_DIALOG);
                    isNotLastBadStreamUrl(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with activeColor; SEQUENTIAL and anything else
     * reset the shuffle icon with inactiveColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * stores the mode under "PLAYLIST_MODE", and shows the message when it is non-empty.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                // Each switch to SHUFFLE reorders the list again, even if it was already shuffled.
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            // The service's list is shuffled only when there is no local list or its contents
            // differ from it; when the service holds this very list, which was shuffled just
            // above, it is not shuffled a second time.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.contentEquals(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Same preferences file that getShuffleMode and getRepeatMode read; commit writes it
        // synchronously before the toast.
        SharedPreferences preferences = getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.AudioActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;

        if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in inactiveColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);

        if (button != null) {

            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * mode under "REPEAT_MODE", and shows the message when it is non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.AudioActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;

        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; dismissing
     * with back or outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only while playing and while the
        // service's playlist is this one. Both buttons are looked up lazily.
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadStreamUrl; while lastBadStreamUrl is null,
     * any non-null URL passes.
     */
    private boolean isNotLastBadStreamUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * One Toast is reused, so rapid messages replace its text instead of queueing; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Write-settings step, used when canWriteSettings is false. After the explanation, the system
     * screen for this package is opened; onActivityResult then continues with the storage step if
     * access was granted, while declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.meldetec.suaraburungkakatuaoffline"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The view is looked up once and cached; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Derives activeColor and inactiveColor and tints the controls. onCreate passes -1, which
     * takes the color from the toolbar theme; onToolbarSwatchReady passes the swatch's body text
     * color.
     */
    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch color: fall back to the toolbar theme
        if (swatchColor == -1) {
            int toolbarStyleId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

            if (toolbarStyleId != 0) {
                activeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
            }
        }
        else {
            activeColor = swatchColor;
        }

        // inactiveColor starts as activeColor and is replaced by ThemeUtils.getToolbarColor, given
        // the themed toolbar context and activeColor, when the theme defines a toolbar style.
        inactiveColor = activeColor;
        int toolbarStyleId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);


        if (toolbarStyleId != 0) {
            inactiveColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarStyleId), activeColor);
        }

        // Play, pause, previous and next icons and the title and time texts take activeColor;
        // shuffle and repeat indicators take inactiveColor until their update methods tint them by
        // mode.
        ImageView controlIcon = ((ImageView)findViewById(R.id.play));

        if (controlIcon != null) {
            controlIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlIcon = ((ImageView)findViewById(R.id.pause));
        if (controlIcon != null) {
            controlIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = ((TextView)findViewById(R.id.track_title));

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = ((TextView)findViewById(R.id.time_current));

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        controlIcon = ((ImageView)findViewById(R.id.prev));

        if (controlIcon != null) {
            controlIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlIcon = ((ImageView)findViewById(R.id.next));
        if (controlIcon != null) {
            controlIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = ((ImageView)findViewById(R.id.indicator_shuffle));


        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = ((ImageView)findViewById(R.id.indicator_repeat));


        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = ((TextView)findViewById(R.id.time_total));

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Last step of setting a sound. It needs mounted external storage, a playlist, a valid index
     * and a track that is not a live stream, and a ringtone also needs telephony. When all hold,
     * SetRingtoneService is started with the item, the playlist folder and the type; each failed
     * check shows a long toast instead.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) : null;

                if (item != null) {
                    if (item.media.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE){
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up once and cached; the blink timer toggles the same view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks index as current in the playlist, then, when the adapter has an item there and the
     * service is bound, gives the service this playlist with auto-advance off and starts its play
     * action with TRACK_INDEX. Without a service only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoAdvance(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar reload the title from the
            // service.
            titleView = null;

            // Before the first connection the play intent is also used to bind; onServiceConnected
            // then updates the seek bar.
            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so it is still saved across
     * recreation.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = ((TextView)findViewById(R.id.track_title));
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Stores an empty playlist shell (storage key, modes from preferences, owner class) as the
     * manager's current playlist, then asks the manager to fill it from the four track arrays and
     * save it to the playlist file. The spinner stays up until PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio156567_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.storageKey = "Audio156567/playlist_626575_417767_156567";
        builder.loadMode = PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio156567_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio156567_track_files);
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio156567_track_titles);
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio156567_track_descriptions);
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio156567_track_types);
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", "Audio156567_playlist.json");
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise hands it the current playlist, then scrolls to
     * the row saved by savePlaylistState (0 when none was saved).
     */
    private void refreshList() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio156567));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);

                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());

                // With pendingRefresh set, track 0 starts when the service is idle, or paused on a
                // different list; the flag is cleared either way once a service is present.
                if (audioService.isIdle() || (audioService.isPaused() && !playlistMatches)) {

                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * The preferences value decides: the default "OFF" makes mode non-null whenever the
     * preferences object exists, so the playlist, service and OFF fallbacks apply only if it is
     * null. A stored name that is not a RepeatMode makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.meldetec.suaraburungkakatuaoffline.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is (-1), plus the playlist's playback state
     * and current index, in this activity's own preferences, which are separate from the shared
     * mode file. onPause and the refresh action call it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;

            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service is unbound, there is no playlist, or the service's playlist
        // does not match this one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before Android 6.0 no special permission is needed, so this returns true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts an indeterminate progress view in place of the refresh action; if the menu does not
     * exist yet, the request is kept in progressPending.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh action and forgets any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Looks the seek bar up again, since onStop clears it. While the service plays this list, the
     * bar is enabled with the track duration as max, the current position and total time are shown
     * (-1 becomes "0:00"), the once-a-second updater is scheduled while playing, and a seek
     * listener is attached; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // seekUpdater reposts itself each second for as long as the service keeps
                        // playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // User drags seek the service only while it still plays this list; the
                        // time label follows the drag in either case.
                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // The buttons are refreshed here too, since this runs after binding and on start.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the list from its static slot, and the intent carries only the file name,
     * so the list must be published there before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.action.SAVE", null, this, Audio156567_PlaylistManager.class);

        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", "Audio156567_playlist.json");
        Audio156567_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    // Carries the service's current track over to a freshly loaded playlist, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                // When the service holds a different playlist object, the current track is carried
                // over only if that list matches newPlaylist; otherwise the method returns and the
                // service keeps its list.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    // If the service list's index does not point at the service's current item,
                    // the item is searched in newPlaylist, first as an item and then by URL, and
                    // -1 results when neither matches. For example, an item at index 5 in the new
                    // list gives 5 even if the old index was 3.
                    if (serviceIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.get(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);

                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(item.url);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }

                    // An invalid index leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The new list takes over the service's playback state so row states stay correct.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private static boolean cacheFileExists(Audio156567 activity, String url) {
        // False for a missing cache service or a null or empty URL; otherwise checks whether the
        // file at the cache service's item path exists.
        return activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getItemPath(url)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
        }

    }

    /**
     * Each entry's item id is the row position and its group id is the action, which
     * onContextItemSelected switches on: FIRST ringtone, +1 notification, +2 alarm, +3 share, +5
     * track info. Entries appear only for a valid index, and ringtone also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.get(pos);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, pos, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted and a request is still
        // pending, the storage step continues; otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and plays its current index (0 without a playlist).
     * Previous and next go through the service when it plays this list, or else only move the
     * local current index and redraw. Shuffle toggles between two modes; repeat cycles OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();

                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();

                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position; -1 goes straight to super. Each sound group goes to
     * the write-settings step when canWriteSettings is false, else straight to the storage step.
     * Groups not listed return super's answer, and every handled group reports true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();

        if (position != -1) {

            switch (item.getGroupId()) {
                case Menu.FIRST: {
                    if (ringtoneEnabled) {

                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case (Menu.FIRST + 1): {
                    if (notificationEnabled) {

                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case (Menu.FIRST + 2): {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                case (Menu.FIRST + 3): {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(position);

                            if (audioItem != null) {
                                // An item with neither title nor URL gives empty text, so the
                                // share falls back to the app label.
                                String nowPlaying = buildNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppLabel(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case (Menu.FIRST + 5): {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);

                        if (audioItem != null) {
                            // The progress dialog's onPrepareDialog starts the actual lookup for
                            // pendingItem.
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_DIALOG + 1);
                        }
                    }
                    break;
                }

                // +10 downloads with autoplay and +11 without, either through the bound cache
                // service or with a DOWNLOAD intent when it is not bound; with autoplay,
                // AudioCacheServiceReceiver starts playback once the file is ready.
                case (Menu.FIRST + 10): {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.media.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case (Menu.FIRST + 11): {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.media.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                case (Menu.FIRST + 12): {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.get(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                // +13 and +14 both start the track through playTrack.
                case (Menu.FIRST + 13): {
                    playTrack(position);
                    break;
                }

                case (Menu.FIRST + 14): {
                    playTrack(position);
                    break;
                }

                // +15 pauses and +16 stops, but only when the service plays this list and the
                // position is available; auto-advance is switched off first.
                case (Menu.FIRST + 15): {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isAvailable(position)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoAdvance(false);

                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                case (Menu.FIRST + 16): {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isAvailable(position)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoAdvance(false);

                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                // +17 restarts the track: when the service plays this list and the position is
                // available, it seeks to 0 and resets the stored progress; otherwise only the
                // stored progress is reset, which needs the cache service. The list is redrawn
                // when either branch ran.
                case (Menu.FIRST + 17): {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(position), 0);
                            }

                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // +18 deletes the cached file, through the bound service or with a DELETE intent.
                case (Menu.FIRST + 18): {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);

        }

        return handled;
    }


    /**
     * Inflates the controls, wires the button listeners, sets up the list, and restores saved
     * state. Then, if the manager is idle, an expandable playlist is loaded through the manager
     * and any other playlist is built from the arrays and shown at once; if the manager is busy,
     * only the expandability and the spinner are set. Colors get their theme defaults last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio156567_activity_title);

        ViewStub stub = ((ViewStub)findViewById(R.id.music_controls));

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = ((ImageButton)findViewById(R.id.prev));

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = ((ImageButton)findViewById(R.id.next));
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = ((ImageButton)findViewById(R.id.indicator_repeat));
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        // Fixed size lets the RecyclerView skip relayout when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean openingInfo = false;

        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; the pending permission request and
            // track index default to -1.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            permissionRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRequestArg", -1);
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                openingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        pendingRefresh = false;

        if (!Audio156567_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio156567_track_types, R.array.Audio156567_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms; 0 is passed instead when the
                // info dialog is showing or about to open.
                long maxAgeMillis = showingTrackInfo || openingInfo ? 0 : 1000 * 60 * 60 * 24;

                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.storageKey = "Audio156567/playlist_626575_417767_156567";
                builder = builder.setTracks(this, R.array.Audio156567_track_files, R.array.Audio156567_track_titles, R.array.Audio156567_track_descriptions, R.array.Audio156567_track_types);
                builder.loadMode = PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        else {
            // On a fresh start expandability is worked out; on recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio156567_track_types, R.array.Audio156567_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio156567_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.showBanner(this, bannerLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {

            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme until the swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Creates the info dialog, whose view is kept in trackInfoView for updateTrackInfoViews and
     * whose OK or cancel clears showingTrackInfo, and the progress dialog, whose cancel stops the
     * running lookup. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case (TRACK_INFO_DIALOG + 1): {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        // Cancel only acts while a task exists; the dialog is removed so the next
                        // showDialog builds a new one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_DIALOG + 1);
                        }
                    }
                });
                break;

            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * With sharing visible, share is always shown as an action with its icon; otherwise it is
     * removed. The refresh item is kept only when refreshNeeded, and a spinner deferred by
     * progressPending is applied as soon as refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata lookup and drops the service reference so later callbacks see null; the
     * blink timer is stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Repeat items act only when a playlist exists. Refresh saves the scroll position and then
     * re-expands. Share uses the service's now-playing text plus its current item's URL when it
     * has a track, else the local current item. For example, text "T" and URL "u" give the
     * listening_to text for "T", a space, then "u".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.url;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrent();

                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppLabel(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and play state are saved on every pause, so refreshList can restore
        // them.
        savePlaylistState();
        retainingInstance = false;
    }

    /** Clears the pending track-info lookup. */
    void resetTrackInfoState() {
        currentTask = null;
        pendingItem = null;
    }

    /** Shows the info dialog from its top. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's views from the trackInfo fields; sections without text are hidden.
     */
    void updateTrackInfoViews() {

        if (trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                // An empty title is replaced by the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                }
                else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each section (artist, album, year, metadata lines, description) shows its heading,
            // divider and text only when it has text, and hides all three otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
            }
            else {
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
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
            }
            else {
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
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
            }
            else {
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
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
            }
            else {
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
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout, once the description text is
                    // measured.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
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
     * The info dialog is refilled on each showing while showingTrackInfo is set. For the progress
     * dialog the lookup depends on the item: live streams use OnlineMetadataTask unless their URL
     * equals lastBadStreamUrl, assets use AssetInfoTask on a file descriptor, and other items use
     * FileMetadataTask. The listeners end in showTrackInfo, and without a pending item an error
     * runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG && showingTrackInfo) {
            updateTrackInfoViews();
        }
        else if (id == (TRACK_INFO_DIALOG + 1)) {
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.media.isLiveStream()) {

                    // A live stream's metadata is fetched only when its URL is non-null and
                    // differs from lastBadStreamUrl; otherwise the dialog opens with empty metadata.
                    if (isNotLastBadStreamUrl(item.url)) {
                        pendingItem = item;

                        OnlineMetadataTask task = new OnlineMetadataTask(new Audio156567_StreamInfoListener(this, item));
                        currentTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    final TrackInfoCallback callback = new Audio156567_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            String uri = item.url;
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                // Asset paths are relative to the playlist folder when it is
                                // non-empty.
                                uri = folder + "/" + uri;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch then clears the lookup and posts a runnable
                            // that shows the item's info without the task.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Audio156567_ShowItemInfo(this, item));
                            }
                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (mainHandler != null) { mainHandler.post(new Audio156567_ShowTrackInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; an unknown
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {

                shuffleItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                int repeatModeId;

                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                repeatItem = subMenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the types from requestStoragePermission; when granted, the sound is
        // set for pendingTrackIndex. The request is cleared afterwards whatever the code or
        // answer.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, coming back reloads by manager status: EXPANDED re-expands, SAVED
     * loads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio156567_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate; the pending item, the pending permission request and the
     * dialog text all survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        // A sound request still waiting for a permission answer outlives recreation.
        outState.putInt("PendingRequestCode", permissionRequestCode);
        outState.putInt("PendingRequestArg", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog is showing; otherwise onCreate falls
        // back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, guarded by bindRequested, and the cache service, keeping
     * bindService's result as the bound flag. Each receiver is registered only when its field is
     * null, so there is one registration per onStart/onStop pair. The seek bar is updated last.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);

            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);

        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.meldetec.suaraburungkakatuaoffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.broadcast.STATE_CHANGED");

            filter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.suaraburungkakatuaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156567.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED);
            filter.addAction(AudioCacheService.ALREADY_IN_CACHE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters every receiver, drops the cached views, and
     * hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio156567_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, which it reads through
        // the activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * The controls background takes the vibrant color only when it is not -1; the body text color
     * then sets the control tints, with -1 meaning the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int bodyTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connect, stores the service and updates the seek bar. A service with no list, or an empty
     * one, gets this playlist; a matching one is adopted so activity, adapter and service share
     * one object. pendingRefresh may then start track 0, and the indicators are redrawn from
     * preferences.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).reference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == PlaybackState.Paused) {

                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoAdvance(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // From here the service's object is the local playlist, so changes made here
                    // reach the service directly.
                    playlist = servicePlaylist;

                    audioService.trackIndex = 0;
                    audioService.setAutoAdvance(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playlist);

                    }
                }

                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache file is switched to this screen's file before the sync task starts, so the
        // task reads entries for this playlist.
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            cacheServiceBound = true;

            cacheService.switchCacheFile("Audio156567_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio156567.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Each tick alternates the current-time label between visible and invisible; the receiver and
     * the connection start and stop it by playback state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {

            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);

                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Shows the service's position on the seek bar and time label, then reposts itself after one
     * second while the service is playing; once playback stops the chain ends.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the title, then artist, album and year in parentheses joined by ", ", then the URL;
     * for example, title T, artist A, no album, year Y and URL u give "T (A, Y) u". Without a
     * title only the URL is used, and a null item or no title and URL gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        String url;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        if (item != null) {

            text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear){
                    String info = " (";

                    if (hasArtist) {
                        info += artist;

                        if (hasAlbum) {
                            info += ", " + album;
                        }

                        if (hasYear) {
                            info += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            info += album;

                            if (hasYear) {
                                info += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            info += year;
                        }
                    }
                    info += ")";

                    text += info;
                }

                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            }
            else {
                url = item.url;

                if (url != null && url.length() > 0) {
                    text = item.url;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }

        // A non-empty result is wrapped in the listening_to string; an empty one is left for the
        // caller's app-label fallback.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

}
