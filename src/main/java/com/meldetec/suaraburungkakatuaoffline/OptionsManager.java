package com.meldetec.suaraburungkakatuaoffline;

/**
 * Stand-in for the remote options service, which is not rebuilt here: the singleton fetches nothing.
 */
public final class OptionsManager {
    private OptionsManager() {
    }

    public static final class Holder {
        static final OptionsManager INSTANCE = new OptionsManager();
    }
}
