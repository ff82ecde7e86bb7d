/*
 * Checks that SetRingtoneService, when asked to set an alarm tone from an asset track it cannot
 * read, broadcasts its error action and leaves the default alarm tone unset. A receiver registered
 * for both result actions records each action it receives. The test starts the service with the
 * track, folder and ringtone-type extras. It then passes device.until a condition that turns true
 * once a broadcast is recorded, and checks the first action and the alarm URI.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.meldetec.suaraburungkakatuaoffline.SetRingtoneService.";

    @Test
    public void unreadableTrackEndsInError() {
        Device device = new Device();
        final List<String> results = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The anonymous receiver appends into the effectively final list, so the wait below and
        // the asserts see every action delivered so far, in delivery order.
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        device.app.startService(new Intent(device.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio156567")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        device.until(() -> !results.isEmpty());

        // Only the first recorded action is checked, so a RINGTONE_SET broadcast arriving first
        // fails the test.
        assertEquals(PREFIX + "ERROR", results.get(0));
        // Null shows no alarm tone was written before or alongside the error.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
    }
}
