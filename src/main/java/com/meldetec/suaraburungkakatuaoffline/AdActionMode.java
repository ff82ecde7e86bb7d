package com.meldetec.suaraburungkakatuaoffline;

/**
 * When the action behind an interstitial ad runs.
 */
public final class AdActionMode {
    public static final int IMMEDIATE = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_RESUME = 2;
    public static final int ON_RESUME_OR_PAUSE = 3;

    private AdActionMode() {
    }
}
