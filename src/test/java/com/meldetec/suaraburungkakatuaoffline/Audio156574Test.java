/*
 * Runs the inherited AudioScreenTest tests against the Audio156574 screen.
 */
package com.meldetec.suaraburungkakatuaoffline;

public class Audio156574Test extends AudioScreenTest<Audio156574> {
    public Audio156574Test() {
        super(Audio156574.class, "White Cockatoo", "Audio156574");
    }
}
