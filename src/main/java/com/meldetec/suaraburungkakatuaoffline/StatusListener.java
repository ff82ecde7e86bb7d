package com.meldetec.suaraburungkakatuaoffline;

/**
 * Told of each status change of an item in the cache.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
