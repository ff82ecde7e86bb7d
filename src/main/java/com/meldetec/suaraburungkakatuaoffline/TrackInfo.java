package com.meldetec.suaraburungkakatuaoffline;

/**
 * Tags read from a track; any of them may be null.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;
}
