/*
 * Owns at most one MediaPlayer at a time and plays the tracks of the playlist a screen hands over
 * through setPlaylist. Commands arrive as start intents handled by onStartCommand, while bound
 * screens call the getters, seekTo and the setters directly. Each track goes through release, a
 * new player, its data source, Preparing and prepareAsync; onPrepared then moves to Playing unless
 * a pause came first. onCompletion advances through the playlist, and onError or a bad source ends
 * in fail. Every state change is mirrored into the playlist and broadcast with the player type and
 * current item.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a single MediaPlayer. Screens bind to it, hand it their
 * playlist and start it with the play, pause, stop, next and previous actions; it reports every
 * change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.meldetec.suaraburungkakatuaoffline.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    /** The screens reset it before they hand over a playlist or a command. */
    int trackIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only from onPrepared until the next release. The duration, position, seek and resume
     * paths check it before touching the player.
     */
    private boolean prepared;
    private boolean autoAdvance;
    /**
     * Taken from each start intent that carries it and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Used only while no playlist is set; once there is one, the playlist's own repeat mode is
     * read.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            // The current value is the default, so an intent without the extra keeps the earlier
            // player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }

        if (ACTION_PLAY.equals(action)) {
            // A missing index gives -1, which play treats as the current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                // The screens offer pause while a track prepares; onPrepared then keeps it paused.
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrent());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // The track that previous lands on is started from its beginning, even if it was
                // already playing.
                start(playlist.getCurrent());
            }
        }
        // START_NOT_STICKY: the system does not restart the service after killing it unless new
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /** Resumes the paused track at index, or starts the track at index (the current one for -1). */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Any negative current index becomes 0, so a playlist with no current track starts at
            // the first one.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.get(index);
        playlist.setCurrentIndex(index);
        // There are three cases. Paused on this same track resumes it, or returns to Preparing if
        // the pause came before onPrepared, which then starts it. Playing this same track does
        // nothing. Anything else restarts from the beginning.
        if (state == PlaybackState.Paused && AudioItem.isSameTrack(item, currentItem)) {
            if (prepared) {
                player.start();
            }
            setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
        } else if (state != PlaybackState.Playing || !AudioItem.isSameTrack(item, currentItem)) {
            start(item);
        }
    }

    /** Starts a track from its beginning: an asset from the playlist's folder, anything else by URL. */
    private void start(AudioItem item) {
        // The old player is freed first so there is never more than one, and prepared is reset.
        release();
        if (item == null) {
            stop();
            return;
        }
        // This is compared before currentItem is replaced. Restarting the same track skips
        // TRACK_CHANGED but still resends the now-playing text.
        boolean changed = !AudioItem.isSameTrack(item, currentItem);
        currentItem = item;
        if (changed) {
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.CURRENT_ITEM", item));
        }
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // With folder "birds" and url "track_1.wav" the asset path is "birds/track_1.wav";
                // an empty folder uses the url alone.
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // An asset descriptor can point into a larger file, so the offset and length
                    // mark where the track's bytes are.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Preparing is set before prepareAsync so that a pause arriving meanwhile can switch
            // it to Paused for onPrepared to see.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset (FileNotFoundException is an IOException) or a rejected source ends
            // in fail.
            fail();
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Ends playback of the current track with an ERROR broadcast. */
    private void fail() {
        stop();
        // currentItem stays set after stop, so the message names the track that failed.
        String title = currentItem != null ? currentItem.title : "";
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.could_not_play_file, title)));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Broadcast on every call, even when the state did not change.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Paused here means a pause arrived while preparing. The track stays loaded but silent
        // until play resumes it.
        if (state != PlaybackState.Paused) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            autoAdvance = true;
            start(playlist.getCurrent());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // The current track belongs to its own list: another list's track of the same file name
        // (each screen's folder holds track_1.wav) is not taken for it.
        if (playlist != null && !playlist.matches(this.playlist)) {
            currentItem = null;
        }
        this.playlist = playlist;
    }

    /** Whether the service moved to the current track by itself; a screen that picks a track clears it. */
    void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    PlaybackState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Whether the current track comes over the network. */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is loaded in the player. */
    boolean hasTrack() {
        return prepared;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Only the requested position is broadcast, and nothing happens at all before
            // onPrepared.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
