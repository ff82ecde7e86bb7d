package com.meldetec.suaraburungkakatuaoffline;

/**
 * A live stream's status as its server reports it: the song playing and the listener counts.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    private final String description;
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    StreamMetadata(String description) {
        this.description = description;
    }

    /** The shared "no status" instance, which callers compare by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song title, "" when there is none. */
    public String getDescription() {
        return description;
    }
}
