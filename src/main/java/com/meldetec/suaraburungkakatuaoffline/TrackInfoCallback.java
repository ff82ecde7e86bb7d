package com.meldetec.suaraburungkakatuaoffline;

/**
 * Receives a track's tags on the main thread; info is null when the track cannot be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
