/*
 * Repeats a tick on the main thread every 500 ms between start and stop, with the first tick half
 * a second after start.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the UI thread every half second while started.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting itself after each tick keeps exactly one callback queued, which stop's
            // removeCallbacks then removes.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // The flag keeps a second start from queueing a second chain.
        if (!running) {
            running = true;
            handler.postDelayed(repeat, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
