/*
 * Runs the inherited AudioScreenTest tests against the Audio156577 screen.
 */
package com.meldetec.suaraburungkakatuaoffline;

public class Audio156577Test extends AudioScreenTest<Audio156577> {
    public Audio156577Test() {
        super(Audio156577.class, "Black Cockatoo", "Audio156577");
    }
}
