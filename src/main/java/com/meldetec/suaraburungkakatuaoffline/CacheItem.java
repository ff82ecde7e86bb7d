package com.meldetec.suaraburungkakatuaoffline;

/**
 * The cache record of one item: its state, whether its file is held in the cache (pinned), the
 * local path of that file and the download progress.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    boolean pinned;
    CacheState state = CacheState.NONE;
    String path = "";
    int progress;

    /** A record for an item the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
