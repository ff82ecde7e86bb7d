package com.meldetec.suaraburungkakatuaoffline;

/**
 * The type of a field in Audio156574 that nothing reads or writes beyond clearing it; no member
 * is called, so the class declares none.
 */
public class PlaybackTracker {
}
