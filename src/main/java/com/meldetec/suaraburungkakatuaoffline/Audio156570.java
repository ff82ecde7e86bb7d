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
 * Audio list screen: plays its tracks through AudioService, loads, expands and saves its playlist
 * through Audio156570_PlaylistManager, and offers ringtone, share, track-info and cache actions.
 */
public class Audio156570 extends AndromoActivity implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener, View.OnClickListener{
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private static boolean sFirstRun = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    String trackInfoAlbum;
    String trackInfoArtist;
    AudioItem pendingItem;
    private TextView titleView;
    int trackInfoScrollY;
    int themeId = -1;

    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int WRITE_SETTINGS_REQUEST = 50;
    private boolean shareEnabled = true;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    private Toast toast = null;
    private int activeColor = -536870913;
    protected LinearLayoutManager layoutManager;

    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.meldetec.suaraburungkakatuaoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.STATE");
                    intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);
                    PlaybackState state = PlaybackState.valueOf(stateName);


                    switch (state) {
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;

                        case Stopped:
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


                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.meldetec.suaraburungkakatuaoffline.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.meldetec.suaraburungkakatuaoffline.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.meldetec.suaraburungkakatuaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.NOW_PLAYING_TEXT");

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

                    if (msg != null) {
                        setTitleText(msg);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio156570_PlaylistManager.getLoadedPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio156570_PlaylistManager.getLoadedPlaylist();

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

                hideRefreshProgress();
            }
            else if ("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A finished or already cached download is played when it was asked for with autoplay.
            if ((AudioCacheService.DOWNLOADED.equals(action) || AudioCacheService.ALREADY_IN_CACHE.equals(action))
                    && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null) {
                int index = playlist.indexOf(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {
        Audio156570 activity;

        protected final void onPostExecute(Object result) {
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

            if (activity.playlist != null && activity.cacheService != null) {
                boolean releaseUnused = CachePreferences.releaseUnused();
                boolean autoDownload = CachePreferences.autoDownload();

                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);

                        if (item != null) {

                            String itemUri = item.url;
                            boolean playingThis = item.isSameTrack(playingItem);

                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                if (cacheItem.pinned) {
                                    if (!releaseUnused || !cacheFileExists(activity, itemUri)) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.state;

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

            return new Boolean(changed);
        }
    }

    private String statusText;
    boolean showingTrackInfo;
    private TextView currentTimeView;

    private AudioService audioService;
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;

    private Playlist playlist;
    private boolean pendingRefresh;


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
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuVisible = true;
    private MenuItem refreshMenuItem;
    private TextView totalTimeView;
    private boolean blinkState = false;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean progressPending;
    private boolean retainingInstance;
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;


    volatile String lastBadStreamUrl;
    TrackInfoTask currentTask;
    private int toolbarColor;

    private void requestStoragePermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio156570.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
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
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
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

    private void loadPlaylist(long expiryTime) {
        Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.action.LOAD", null, this, Audio156570_PlaylistManager.class);

        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", "Audio156570_playlist.json");
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTime);

        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                public void run() {
                    removeDialog(TRACK_INFO_DIALOG + 1);

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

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

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    updateTrackInfoViews();
                    showDialog(TRACK_INFO_DIALOG);
                    isNotLastBadStreamUrl(item.url);
                }
            });
        }
    }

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

    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.contentEquals(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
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

    private boolean isNotLastBadStreamUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarStyleId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

            if (toolbarStyleId != 0) {
                activeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
            }
        }
        else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int toolbarStyleId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);


        if (toolbarStyleId != 0) {
            inactiveColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarStyleId), activeColor);
        }

        ImageView button = ((ImageView)findViewById(R.id.play));

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = ((ImageView)findViewById(R.id.pause));
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = ((TextView)findViewById(R.id.track_title));

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = ((TextView)findViewById(R.id.time_current));

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        button = ((ImageView)findViewById(R.id.prev));

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = ((ImageView)findViewById(R.id.next));
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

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

            titleView = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = ((TextView)findViewById(R.id.track_title));
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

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

    private void expandPlaylist() {
        Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio156570_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.storageKey = "Audio156570/playlist_626575_417767_156570";
        builder.loadMode = PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio156570_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio156570_track_files);
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio156570_track_titles);
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio156570_track_descriptions);
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio156570_track_types);
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", "Audio156570_playlist.json");
        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio156570));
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

                if (audioService.isIdle() || (audioService.isPaused() && !playlistMatches)) {

                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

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
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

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
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.action.SAVE", null, this, Audio156570_PlaylistManager.class);

        intent.putExtra("com.meldetec.suaraburungkakatuaoffline.PlaylistManager.extra.FILENAME", "Audio156570_playlist.json");
        Audio156570_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);

    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();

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

                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private static boolean cacheFileExists(Audio156570 activity, String url) {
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
        if (position >= 0) {
            playTrack(position);
        }

    }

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
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_DIALOG + 1);
                        }
                    }
                    break;
                }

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

                case (Menu.FIRST + 12): {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.get(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                case (Menu.FIRST + 13): {
                    playTrack(position);
                    break;
                }

                case (Menu.FIRST + 14): {
                    playTrack(position);
                    break;
                }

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


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio156570_activity_title);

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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean openingInfo = false;

        if (savedInstanceState != null) {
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

        if (!Audio156570_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio156570_track_types, R.array.Audio156570_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                long pollMillis = showingTrackInfo || openingInfo ? 0 : 1000 * 60 * 60 * 24;

                loadPlaylist(pollMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.storageKey = "Audio156570/playlist_626575_417767_156570";
                builder = builder.setTracks(this, R.array.Audio156570_track_files, R.array.Audio156570_track_titles, R.array.Audio156570_track_descriptions, R.array.Audio156570_track_types);
                builder.loadMode = PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio156570_track_types, R.array.Audio156570_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio156570_PlaylistManager.isExpanding(this)) {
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

        applyThemeColors(-1);
    }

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

        savePlaylistState();
        retainingInstance = false;
    }

    void resetTrackInfoState() {
        currentTask = null;
        pendingItem = null;
    }

    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    void updateTrackInfoViews() {

        if (trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                }
                else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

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

                    if (isNotLastBadStreamUrl(item.url)) {
                        pendingItem = item;

                        OnlineMetadataTask task = new OnlineMetadataTask(new Audio156570_StreamInfoListener(this, item));
                        currentTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    final TrackInfoCallback callback = new Audio156570_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            String uri = item.url;
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Audio156570_ShowItemInfo(this, item));
                            }
                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else if (mainHandler != null) {
                mainHandler.post(new Audio156570_ShowTrackInfoError(this));
            }
        }
    }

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

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio156570_PlaylistManager.getStatus(this);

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

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.meldetec.suaraburungkakatuaoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meldetec.suaraburungkakatuaoffline.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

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
            IntentFilter filter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.suaraburungkakatuaoffline.Audio156570.PlaylistManager.broadcast.ERROR");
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

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio156570_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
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

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int bodyTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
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
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            cacheServiceBound = true;

            cacheService.switchCacheFile("Audio156570_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio156570.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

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

        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

}
