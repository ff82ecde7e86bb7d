/*
 * Runs the inherited AudioScreenTest tests on Audio156576 and adds one in which the Black Cockatoo
 * screen plays its first track before this screen takes over.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Audio156576Test extends AudioScreenTest<Audio156576> {
    public Audio156576Test() {
        super(Audio156576.class, "Galah", "Audio156576");
    }

    /** Another screen's track of the same file name gives way to the track tapped here. */
    @Test
    public void tappedTrackReplacesAnotherScreensTrackOfTheSameFile() {
        user.controller.pause().stop();
        ScreenUser<Audio156577> other = new ScreenUser<Audio156577>(Audio156577.class, "Black Cockatoo", user.device);
        other.tapRow(0);
        assertEquals("Black Cockatoo call 1", user.player().getCurrentItem().title);

        // The other screen is stopped and destroyed and this one brought back before its first row
        // is tapped.
        other.controller.pause().stop().destroy();
        user.controller.restart().resume();
        user.device.pass(100);
        user.tapRow(0);
        assertEquals("Galah call 1", user.player().getCurrentItem().title);
        assertEquals("Galah call 1", user.text(R.id.track_title));
    }
}
