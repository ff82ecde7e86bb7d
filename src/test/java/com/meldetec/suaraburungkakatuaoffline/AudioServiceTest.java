/*
 * Drives AudioService directly through a ServiceController, obtains the service through its
 * binder, and sends it the same start intents the screen sends. bind() maps each asset's
 * file-descriptor offset back to its file name, so the shadow media player can be given a duration
 * and preparation time per file, or be told to refuse one. It also registers a receiver that
 * flattens each broadcast into "ACTION extras" text. request, play, command and step send commands
 * with rising start ids and advance the main looper's virtual clock. take() drains the collected
 * broadcasts for each assertion.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * AudioService bound and started with the screen's intents, playing Audio156567's asset tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The prefix of the service's actions and extras.
     */
    private static final String P = "com.meldetec.suaraburungkakatuaoffline.";
    /**
     * Length in milliseconds of every track not listed in media.
     */
    private static final int DURATION = 3000;
    /**
     * Milliseconds each track spends preparing.
     */
    private static final int PREPARATION = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast as "ACTION extra", the extra being the one the screen reads. */
    private final List<String> broadcasts = new ArrayList<String>();
    /** The files given to the player, as folder/name. */
    private final List<String> opened = new ArrayList<String>();
    /** Media the player is given for some files: null for one it refuses. */
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<DataSource, ShadowMediaPlayer.MediaInfo>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void bind() throws Exception {
        // The assets are packed uncompressed in the resource APK: each descriptor's offset names its file.
        Map<Long, String> assets = new HashMap<Long, String>();
        // Offsets are collected for every file in the folder, so any track the service opens can
        // be named.
        for (String file : app.getAssets().list("Audio156567")) {
            try (AssetFileDescriptor fd = app.getAssets().openFd("Audio156567/" + file)) {
                assets.put(fd.getStartOffset(), "Audio156567/" + file);
            }
        }
        // Records each opened file. It returns the file name, so the keys in media, built from the
        // same names, match.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            opened.add(assets.get(offset));
            return assets.get(offset);
        });
        // containsKey separates a file mapped to null, which is refused, from an unmapped file,
        // which gets the default info.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                media.containsKey(source) ? media.get(source) : new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));

        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action's last part, for example "...broadcast.STATE_CHANGED" becomes
                // "STATE_CHANGED".
                String text = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Extras are appended in this fixed order, and an AudioItem is written as its url.
                // This gives, for example, "STATE_CHANGED Playing track_2.wav".
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE", "SEEK_POSITION", "CURRENT_ITEM"}) {
                    Object value = intent.getExtras().get(P + "extra." + extra);
                    text += value == null ? "" : " " + (value instanceof AudioItem ? ((AudioItem) value).url : value);
                }
                if (text.startsWith("STATE_CHANGED")) {
                    // Every state change must carry back the player type 0 given at start.
                    assertEquals(0, intent.getIntExtra(P + "extra.PLAYER_TYPE", -1));
                }
                broadcasts.add(text);
            }
        }, filter);

        // The start intent carries player type 0, which every state broadcast is then checked
        // against.
        Intent intent = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, intent).create();
        // onBind's result is cast to ServiceBinder, and the service is taken from its reference.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(intent)).reference.get();
        use(PlaylistManagerTest.screenPlaylist(app));
    }

    @After
    public void destroy() {
        controller.destroy();
        // Resets the file-descriptor transform installed in bind().
        DataSource.reset();
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        String title = playlist.get(1).title;
        // One PLAY gives four broadcasts: track change, title, then preparing and playing.
        play(1);
        assertEquals(Arrays.asList("TRACK_CHANGED track_2.wav", "NOW_PLAYING_TEXT_CHANGED " + title,
                "STATE_CHANGED Preparing track_2.wav", "STATE_CHANGED Playing track_2.wav"), take());
        assertEquals(Arrays.asList("Audio156567/track_2.wav"), opened);
        assertEquals(DURATION, service.getDuration());
        assertEquals(title, service.getNowPlayingText());

        command(service.getPauseAction());
        idle(1000);
        assertEquals(Arrays.asList("STATE_CHANGED Paused track_2.wav"), take());
        play(playlist.getCurrentIndex());
        assertEquals(Arrays.asList("STATE_CHANGED Playing track_2.wav"), take());
        // Resuming after a pause must not open the file again.
        assertEquals(1, opened.size());
        assertTrue(service.isPlaying() && service.hasTrack());

        service.seekTo(1500);
        idle(0);
        assertEquals(1500, service.getPosition());
        // Stop broadcasts the last position before the stopped state, and afterwards the position
        // reads -1.
        command(service.getStopAction());
        assertEquals(Arrays.asList("POSITION_CHANGED 1500", "STATE_CHANGED Stopped track_2.wav"), take());
        assertTrue(service.isIdle());
        assertEquals(-1, service.getPosition());
    }

    /** Pause while a track prepares holds it, whether play then comes after or during the preparation. */
    @Test
    public void pauseWhilePreparingHoldsTrack() {
        request(0);
        command(service.getPauseAction());
        // Twice the preparation time passes, so preparation has finished, yet the track stays
        // paused.
        idle(2 * PREPARATION);
        assertTrue(service.isPaused());
        play(0);
        request(1);
        command(service.getPauseAction());
        // This PLAY arrives while track 2 is still preparing. The broadcasts show it preparing
        // again and then playing, yet only two files are opened in all.
        play(1);

        assertEquals(Arrays.asList("STATE_CHANGED Preparing track_1.wav", "STATE_CHANGED Paused track_1.wav",
                "STATE_CHANGED Playing track_1.wav", "STATE_CHANGED Preparing track_2.wav", "STATE_CHANGED Paused track_2.wav",
                "STATE_CHANGED Preparing track_2.wav", "STATE_CHANGED Playing track_2.wav"), take("STATE_CHANGED"));
        assertEquals(2, opened.size());
    }

    /** Next and previous in order, at the ends by repeat mode, and through a shuffled order. */
    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        play(0);
        List<Integer> visited = new ArrayList<Integer>();
        for (String action : new String[] {"NEXT", "NEXT", "NEXT", "PREVIOUS", "PREVIOUS", "PREVIOUS"}) {
            visited.add(step(action));
        }
        // With repeat off, NEXT on the last track and PREVIOUS on the first leave the track
        // unchanged.
        assertEquals(Arrays.asList(1, 2, 2, 1, 0, 0), visited);

        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps: PREVIOUS from track 0 gives 2, and NEXT from 2 gives 0.
        assertEquals(Arrays.asList(2, 0), Arrays.asList(step("PREVIOUS"), step("NEXT")));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        visited.clear();
        for (int i = 0; i < 4; i++) {
            visited.add(step("NEXT"));
        }
        // Three NEXT steps in shuffle visit each track once and end on track 0, where the walk
        // began. The fourth starts the same order again.
        assertEquals(Arrays.asList(0, visited.get(0)), visited.subList(2, 4));
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), new HashSet<Integer>(visited.subList(0, 3)));
        // PREVIOUS walks the shuffled order backwards.
        assertEquals(Arrays.asList(0, visited.get(1)), Arrays.asList(step("PREVIOUS"), step("PREVIOUS")));
    }

    /** A finished track repeats in ONE_TRACK, is followed by the first in ALL_TRACKS after the last, and ends play in OFF. */
    @Test
    public void advancesWhenTrackCompletes() {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // In ONE_TRACK the finished track 3 is prepared and played again, and its file is opened a
        // second time.
        play(2);
        take();
        finish();
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED " + playlist.get(2).title, "STATE_CHANGED Preparing track_3.wav",
                "STATE_CHANGED Playing track_3.wav"), take());

        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finish();
        assertTrue(take().contains("STATE_CHANGED Playing track_1.wav"));

        setRepeatMode(Playlist.RepeatMode.OFF);
        finish();
        assertTrue(take().contains("STATE_CHANGED Playing track_2.wav"));
        // With repeat off, finishing the last track stops play and leaves the current index at 2.
        play(2);
        take();
        finish();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped track_3.wav"), take());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Audio156567/track_3.wav", "Audio156567/track_3.wav", "Audio156567/track_1.wav",
                "Audio156567/track_2.wav", "Audio156567/track_3.wav"), opened);
    }

    /** A missing asset, a file the player refuses and an error while playing each end in ERROR with the track's title. */
    @Test
    public void unplayableTrackEndsInError() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PlaylistManagerTest.KEY, "Audio156567");
        use(builder.addTracks(new String[] {"missing.wav", "track_1.wav", "track_2.wav"},
                new String[] {"Lost", "Refused", "Broken"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build());
        // Mapping to null makes the player refuse this file.
        media.put(DataSource.toDataSource("Audio156567/track_1.wav"), null);
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION);
        // The player reports an error 500 ms into this track, and the idle(1000) below passes that
        // point.
        broken.scheduleErrorAtOffset(500, 1, 0);
        media.put(DataSource.toDataSource("Audio156567/track_2.wav"), broken);

        play(0);
        play(1);
        play(2);
        idle(1000);

        assertEquals(Arrays.asList("STATE_CHANGED Stopped missing.wav", "ERROR " + app.getString(R.string.could_not_play_file, "Lost"),
                "STATE_CHANGED Stopped track_1.wav", "ERROR " + app.getString(R.string.could_not_play_file, "Refused"),
                "STATE_CHANGED Stopped track_2.wav", "ERROR " + app.getString(R.string.could_not_play_file, "Broken")), take("STATE_CHANGED Stopped", "ERROR"));
        assertTrue(service.isIdle());
    }

    /** Hands the playlist over as the screen's playTrack does. */
    private void use(Playlist list) {
        // Later helpers index into this playlist.
        playlist = list;
        service.setPlaylist(list);
        service.trackIndex = 0;
        service.setAutoAdvance(false);
    }

    /** The screen's playTrack, then the player prepares. */
    private void play(int index) {
        request(index);
        idle(PREPARATION);
    }

    /** The screen's playTrack: PLAY with TRACK_INDEX. */
    private void request(int index) {
        // The current index is set first, as the screen sets it. Each command gets a new start id.
        playlist.setCurrentIndex(index);
        controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index)).startCommand(0, ++startId);
    }

    private void command(String action) {
        controller.withIntent(new Intent(action, null, app, AudioService.class)).startCommand(0, ++startId);
        // Runs the posted work without advancing the clock.
        idle(0);
    }

    /** Next or previous as the screen sends it; gives the current track. */
    private int step(String action) {
        command(action.equals("NEXT") ? service.getNextAction() : service.getPreviousAction());
        idle(PREPARATION);
        // The service's current item is turned back into its playlist index.
        return playlist.indexOf(service.getCurrentItem());
    }

    /** The screen's setRepeatMode. */
    private void setRepeatMode(Playlist.RepeatMode mode) {
        // Both the service and the playlist get the mode, so the later checks and shuffle steps
        // see the same setting.
        service.setRepeatMode(mode);
        playlist.repeatMode = mode;
    }

    /** Plays the current track to its end and the next one through its preparation. */
    private void finish() {
        // Each track plays for 3000 ms, plus 200 ms that cover the next track's 100 ms
        // preparation.
        idle(DURATION + 2 * PREPARATION);
    }

    private void idle(int ms) {
        // Advances the virtual clock and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts so far, those starting with one of the prefixes if any are given. */
    private List<String> take(String... prefixes) {
        List<String> taken = new ArrayList<String>();
        for (String broadcast : broadcasts) {
            // With no prefixes, the empty prefix matches every broadcast. The break adds a
            // broadcast only once, even when several prefixes match.
            for (String prefix : prefixes.length > 0 ? prefixes : new String[] {""}) {
                if (broadcast.startsWith(prefix)) {
                    taken.add(broadcast);
                    break;
                }
            }
        }
        // Clearing means each call returns only broadcasts sent since the last one.
        broadcasts.clear();
        return taken;
    }
}
