/*
 * Runs the tests inherited from AudioScreenTest against the Audio156567 screen.
 */
package com.meldetec.suaraburungkakatuaoffline;

public class Audio156567Test extends AudioScreenTest<Audio156567> {
    public Audio156567Test() {
        super(Audio156567.class, "Sulphur-crested Cockatoo", "Audio156567");
    }
}
