package com.meldetec.suaraburungkakatuaoffline;

/**
 * The audio cache: each item's URI mapped to its cache record.
 */
public interface CacheStore {
    CacheItem getItem(String uri);

    /** The absolute path of the directory that holds the cached files. */
    String getCacheDirectory();

    /** The listener told of every status change, or null for none. */
    void setListener(StatusListener listener);

    void setItemProgress(String uri, int progress);

    void setItemStatusWithProgress(String uri, int progress, CacheItem.CacheState status);

    void setItemStatus(String uri, CacheItem.CacheState status);

    void setItemPath(String uri, String path);

    /** Sets whether the item's file is held in the cache. */
    void setItemFlag(String uri, boolean pinned);

    boolean hasItem(String uri);

    /** Whether the item's file is held in the cache. */
    boolean isCached(String uri);

    CacheItem.CacheState getItemStatus(String uri);

    /** The local file of the item, "" when it has none. */
    String getItemPath(String uri);

    /** The display name of the item: the last segment of its URI. */
    String getItemName(String uri);

    /** The local file path a download of the item is written to. */
    String generatePath(String uri);
}
