package com.meldetec.suaraburungkakatuaoffline;

/**
 * The cache settings, read from the app's settings resources.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /** Whether tracks may be downloaded into the cache. */
    public static boolean isCachingEnabled() {
        return AndromoApplication.getAppResources().getBoolean(R.bool.cache_enabled);
    }

    /** The release-unused setting; the screens drop an item's cached mark while it is off. */
    public static boolean releaseUnused() {
        return AndromoApplication.getAppResources().getBoolean(R.bool.cache_release_unused);
    }

    /** Whether queued tracks are downloaded without being asked for. */
    public static boolean autoDownload() {
        return AndromoApplication.getAppResources().getBoolean(R.bool.cache_auto_download);
    }
}
