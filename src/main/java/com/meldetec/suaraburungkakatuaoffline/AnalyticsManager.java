package com.meldetec.suaraburungkakatuaoffline;

/**
 * Stand-in for the analytics service, which is not rebuilt here: the singleton sends nothing.
 */
public final class AnalyticsManager {
    private AnalyticsManager() {
    }

    public static final class Holder {
        static final AnalyticsManager INSTANCE = new AnalyticsManager();
    }
}
