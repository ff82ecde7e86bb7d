/*
 * Abstract base that runs the same user-level jobs against each audio screen: a subclass passes
 * the activity class, its title and its asset folder. The constructor builds a ScreenUser, and
 * every test drives the screen, the device and the player through it. The tests cover the list,
 * the playback controls, shuffle and repeat and their persistence, sharing, setting system sounds
 * after the permission steps, the track-info dialog, download broadcasts, service binding and the
 * blinking time. The private helpers confirm, grantStorage and assertSoundIs carry the permission
 * and sound checks shared by the sound tests.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of an audio screen, each through the screen opened from the launcher and used as a user
 * does; a subclass names the screen, its title and its asset folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest<T extends Activity> {
    private final Class<T> type;
    private final String title;
    private final String folder;
    private final String[] tracks;
    /**
     * Built in the constructor, so each test instance gets its own screen.
     */
    final ScreenUser<T> user;

    AudioScreenTest(Class<T> type, String title, String folder) {
        this.type = type;
        this.title = title;
        this.folder = folder;
        // The expected row titles come from the screen title, for example "Birds" gives "Birds
        // call 1" to "Birds call 3".
        this.tracks = new String[] {title + " call 1", title + " call 2", title + " call 3"};
        this.user = new ScreenUser<T>(type, title);
    }

    @Test
    public void listShowsTheTracksUnderTheTitleAndUpReturns() {
        assertEquals(Arrays.asList(tracks), user.rows());
        assertEquals(title, user.screen.getActionBar().getTitle());

        // Up from the action bar should start the dashboard and finish this screen.
        user.menu(android.R.id.home);
        Intent up = user.started();
        assertEquals(AndromoDashboardActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(user.screen.isFinishing());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsActOnIt() {
        user.tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, user.player().getState());
        assertTrue(user.shown(R.id.pause));
        assertFalse(user.shown(R.id.play));
        assertEquals(tracks[1], user.text(R.id.track_title));
        assertEquals("0:03", user.text(R.id.time_total));
        // The expected rows mark the playing track with a leading "*".
        assertEquals(Arrays.asList(tracks[0], "*" + tracks[1], tracks[2]), user.rows());

        user.device.pass(1500);
        SeekBar seekBar = (SeekBar) user.screen.findViewById(R.id.seekbar);
        // The progress is allowed 100 ms either side of 1000.
        assertEquals(1000, seekBar.getProgress(), 100);
        assertEquals("0:01", user.text(R.id.time_current));

        // The listener is called directly with fromUser true, as a drag would call it. The player
        // should then sit near 2500 ms, which shows as "0:02" because the seconds are not rounded
        // up.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        user.device.pass(10);
        assertEquals(2500, user.player().getPosition(), 200);
        assertEquals("0:02", user.text(R.id.time_current));

        user.tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, user.player().getState());
        assertTrue(user.shown(R.id.play));
        int paused = user.player().getPosition();
        user.tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, user.player().getState());
        // Resuming continues from the paused position rather than restarting: the player is
        // expected 100 ms past it, within 20 ms.
        assertEquals(paused + 100, user.player().getPosition(), 20);

        // From track 2, next goes to track 3. Two previous steps then go back through track 2 to
        // track 1.
        user.tap(R.id.next);
        assertEquals(tracks[2], user.text(R.id.track_title));
        user.tap(R.id.prev);
        user.tap(R.id.prev);
        assertEquals(tracks[0], user.text(R.id.track_title));

        // Stop from the options menu resets the seek bar to 0 as well as the player state.
        user.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, user.player().getState());
        assertTrue(user.shown(R.id.play));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndStayForTheNextVisit() {
        ImageView shuffle = (ImageView) user.screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) user.screen.findViewById(R.id.indicator_repeat);
        ImageView play = (ImageView) user.screen.findViewById(R.id.play);
        // An indicator for a mode that is on shares the play button's color filter, and one for a
        // mode that is off has a different filter.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        user.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", user.toast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        user.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", user.toast());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        // Each tap moves repeat one step through the cycle: current track, all tracks, off.
        user.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", user.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, user.player().getRepeatMode());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        user.tap(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", user.toast());
        user.tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", user.toast());
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());

        // The options menu sets the modes directly, without cycling through them.
        user.menu(R.id.shuffle_mode_on);
        user.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, user.player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, user.player().getRepeatMode());

        // A second screen must show both modes as on and the all-tracks item as checked, so the
        // modes outlast the first screen.
        ScreenUser<T> again = new ScreenUser<T>(type, title);
        ImageView playAgain = (ImageView) again.screen.findViewById(R.id.play);
        assertEquals(playAgain.getColorFilter(), ((ImageView) again.screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(playAgain.getColorFilter(), ((ImageView) again.screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertTrue(again.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        // With nothing playing, the shared text names the app.
        user.menu(R.id.share);
        assertEquals("Listening to Suara Burung Kakatua Offline", sharedText());

        user.tapRow(2);
        user.menu(R.id.share);
        assertEquals("Listening to " + tracks[2], sharedText());

        // The context menu shares its own row even while track 3 is playing.
        user.contextMenu(0, "Share");
        assertEquals("Listening to " + tracks[0], sharedText());
    }

    /**
     * Reads the most recent started intent and requires a plain-text send.
     */
    private String sharedText() {
        Intent intent = user.started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void contextMenuSetsRingtoneNotificationAndAlarmAfterThePermissionSteps() throws Exception {
        // Ringtone: the write-settings grant first, through the system settings screen.
        user.device.writeSettings(false);
        // With write-settings denied, the ringtone request first shows a dialog. Confirming it
        // opens the system screen for this package's write-settings grant.
        user.contextMenu(0, "Set as ringtone");
        confirm("Setting a sound needs permission to change the system settings.");
        Intent settings = shadowOf(user.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.meldetec.suaraburungkakatuaoffline", settings.getDataString());
        user.device.writeSettings(true);
        // The settings screen returns RESULT_OK after the grant, and the flow goes on to the
        // storage request with code 1.
        shadowOf(user.screen).receiveResult(settings, Activity.RESULT_OK, null);
        grantStorage(1);
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, "track_1.wav");

        // Notification: the storage request comes after its rationale.
        shadowOf(user.device.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Storage is denied again here, so the notification request goes through the rationale
        // dialog and then request code 2.
        shadowOf(user.device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        user.contextMenu(1, "Set as notification sound");
        confirm("Setting a sound needs permission to save it to storage.");
        grantStorage(2);
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, "track_2.wav");

        // Alarm: with both grants held, the sound is set at once.
        user.contextMenu(2, "Set as alarm sound");
        // No dialog and no request are expected here, because both grants are held.
        assertSoundIs(RingtoneManager.TYPE_ALARM, "track_3.wav");
    }

    /** The system answers the storage request to the screen it recreated meanwhile, as on a rotation. */
    @Test
    public void soundRequestOutlivesTheScreenBeingRecreated() throws Exception {
        user.device.writeSettings(true);
        user.contextMenu(2, "Set as alarm sound");
        // The request code comes from the first instance, but the result goes only to the
        // recreated one. The alarm sound must still be set from that code alone.
        int requestCode = shadowOf(user.screen).getLastRequestedPermission().requestCode;
        T recreated = user.controller.recreate().get();
        shadowOf(user.device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        recreated.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertSoundIs(RingtoneManager.TYPE_ALARM, "track_3.wav");
    }

    /**
     * Checks the dialog's message, presses its positive button and lets 100 ms pass for the next
     * step.
     */
    private void confirm(String message) {
        AlertDialog dialog = (AlertDialog) user.dialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        user.device.pass(100);
    }

    /**
     * Checks which request code the screen used, then answers that request as granted.
     */
    private void grantStorage(int requestCode) {
        assertEquals(requestCode, shadowOf(user.screen).getLastRequestedPermission().requestCode);
        user.answerPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    }

    /**
     * Waits until the default sound of the given type is set, then requires the content at its URI
     * to match the asset file byte for byte.
     */
    private void assertSoundIs(int type, String file) throws Exception {
        user.device.until(() -> RingtoneManager.getActualDefaultRingtoneUri(user.device.app, type) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(user.device.app, type);
        try (InputStream asset = user.device.app.getAssets().open(folder + "/" + file);
             InputStream copy = user.device.app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(readAll(asset), readAll(copy));
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1. For example, 10000 bytes arrive
     * as 4096, 4096 and 1808.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void trackInfoShowsEachRowsTagsAndDescriptionUntilOk() {
        // Every file descriptor maps to the same "asset" source, so every track gets the artist
        // and year added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tags = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cockatoo choir");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

        user.contextMenu(1, "Track info");
        // The progress dialog shows while the tags load; the info dialog is read only after it is
        // gone.
        user.device.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog info = user.dialog();
        assertTrue(info.isShowing());
        assertEquals(tracks[1], text(info, R.id.title_text));
        assertEquals("Cockatoo choir", text(info, R.id.artist_text));
        assertEquals("2017", text(info, R.id.year_text));
        android.content.res.Resources resources = user.screen.getResources();
        String[] descriptions = resources.getStringArray(resources.getIdentifier(folder + "_track_descriptions", "array", user.screen.getPackageName()));
        assertEquals(descriptions[1], text(info, R.id.description_text));
        // No album or stream metadata was added, so those parts of the dialog stay hidden.
        assertFalse(info.findViewById(R.id.album_heading).isShown());
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button posted, so the dialog is dismissed before the check.
        user.device.run();
        assertFalse(info.isShowing());

        user.contextMenu(2, "Track info");
        user.device.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The same dialog object shows again with track 3's content, so the screen reuses it.
        assertTrue(info.isShowing());
        assertEquals(tracks[2], text(info, R.id.title_text));
        assertEquals(descriptions[2], text(info, R.id.description_text));
    }

    @Test
    public void downloadedTrackPlaysOnlyWhenAutoplayWasAsked() {
        android.content.res.Resources resources = user.screen.getResources();
        String[] files = resources.getStringArray(resources.getIdentifier(folder + "_track_files", "array", user.screen.getPackageName()));
        // The broadcast names track 2's file as the downloaded source and carries the autoplay
        // flag.
        Intent downloaded = new Intent(AudioCacheService.DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, files[1]).putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        user.device.app.sendBroadcast(downloaded);
        user.device.pass(100);
        assertFalse(user.player().isPlaying());

        // putExtra changes the same intent, so the second broadcast differs from the first only in
        // autoplay.
        user.device.app.sendBroadcast(downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
        user.device.pass(100);
        assertEquals(AudioService.PlaybackState.Playing, user.player().getState());
        assertEquals(tracks[1], user.text(R.id.track_title));
    }

    /**
     * Requires the field to be shown before its text is returned.
     */
    private static String text(Dialog dialog, int id) {
        android.widget.TextView view = (android.widget.TextView) dialog.findViewById(id);
        assertTrue(view.isShown());
        return view.getText().toString();
    }

    /** Leaving the screen before its services answer lets go of both bindings; coming back binds again. */
    @Test
    public void leavingBeforeTheServicesConnectUnbindsThem() {
        // The same list is read again after each step, so its size follows the bindings made and
        // released.
        List<ServiceConnection> bound = shadowOf(user.device.app).getBoundServiceConnections();
        int before = bound.size();
        // A second screen that is created and started adds two bindings. It is stopped before the
        // looper runs, so the services have not yet answered.
        ActivityController<T> early = Robolectric.buildActivity(type, user.screen.getIntent()).create().start();
        assertEquals(before + 2, bound.size());
        early.stop();
        assertEquals(before, bound.size());

        // After a restart and 100 ms, both bindings are made again.
        early.start();
        user.device.pass(100);
        assertEquals(before + 2, bound.size());
    }

    /** The current time blinks while the screen is shown: paused or playing, as the screen has it, and no longer once it is left. */
    @Test
    public void timeStopsBlinkingWhenTheScreenIsLeft() {
        // Plays, pauses and then leaves the screen: the time must stop blinking while the screen
        // is paused.
        user.tapRow(0);
        user.tap(R.id.pause);
        user.controller.pause().stop();
        assertSteady(user.screen.findViewById(R.id.time_current));

        user.controller.start();
        user.tap(R.id.play);
        // Also after playing, and after the screen is destroyed, the time must hold its
        // visibility.
        user.controller.pause().stop().destroy();
        assertSteady(user.screen.findViewById(R.id.time_current));
    }

    /**
     * Samples the visibility four times, 250 ms apart, over one second in all. Every sample must
     * equal the first.
     */
    private void assertSteady(android.view.View time) {
        int visibility = time.getVisibility();
        for (int i = 0; i < 4; i++) {
            user.device.pass(250);
            assertEquals(visibility, time.getVisibility());
        }
    }

    @Test
    public void optionsMenuOpensAboutAndHasNoRefresh() {
        user.menu(R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(), user.started().getComponent().getClassName());

        // With no track chosen yet, going to the current track only shows a toast.
        user.menu(R.id.goto_current_track);
        assertEquals("No current track", user.toast());

        assertNotNull(user.optionsMenu().findItem(R.id.share));
        assertNull(user.optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void soundChoicesFollowThePhoneAndTheStorage() {
        // A device with no phone type loses the ringtone choice but keeps the other sound choices.
        shadowOf(user.screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), user.contextMenu(0));

        shadowOf(user.device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is granted first, so the missing external storage is the only thing
        // that can block the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        user.contextMenu(0, "Set as alarm sound");
        assertEquals("Cannot set the alarm sound: there is no external storage.", user.toast());
    }
}
