/*
 * Holds the shared flow for showing an interstitial ad around a follow-up action, with subclasses
 * supplying the ad itself and the action mode. showInterstitial stores the action, and the mode
 * decides whether it runs before the show attempt, after it, or later when the host activity
 * resumes or pauses; a failed show runs it at once if it has not already run. Each of these points
 * then calls AdHelper.refresh(). Separately, one static receiver, added and removed through the
 * static methods, listens for playback state broadcasts and can capture the item of the next
 * pause.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * One receiver for the whole process; null means none is registered, which keeps repeated
     * register calls from adding a second one and makes extra unregister calls do nothing.
     */
    private static AudioServiceReceiver stateReceiver;
    static boolean adShowing = false;
    static boolean captureItem = false;
    /**
     * Filled by the receiver when captureItem is set and a pause broadcast carries an AudioItem;
     * capture then switches off, so only the first such pause is kept.
     */
    static AudioItem pendingItem = null;
    static Context appContext;
    boolean adEnabled = true;
    /**
     * Action waiting for its mode's trigger point; runPendingAction clears it after running, so it
     * fires once even when several trigger points are reached.
     */
    private Runnable pendingAction;

    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.suaraburungkakatuaoffline.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                (new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ")).append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when the context rejects the unregister, so the next
            // registerStateReceiver call creates and registers a new receiver.
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getAdActionMode();

    protected abstract boolean canShowAd(Activity activity);

    /**
     * Example: in IMMEDIATE mode the action runs before the show attempt and the field is cleared,
     * so the second check finds nothing to run; in ON_RESUME mode with the ad shown, neither check
     * runs it and it waits for onActivityResumed.
     */
    public final boolean showInterstitial(Activity activity, Runnable action) {
        pendingAction = action;

        // Run the action before the ad when the mode asks for it
        if (getAdActionMode() == AdActionMode.IMMEDIATE) {
            runPendingAction();
            AdHelper.refresh();
        }

        boolean shown = showAdInActivity(activity);

        // Run the action right away if the ad was not shown or the mode asks for it
        if (!shown || getAdActionMode() == AdActionMode.AFTER_SHOW) {
            runPendingAction();
            AdHelper.refresh();
        }

        return shown;
    }

    protected abstract boolean isAdLoaded();

    protected abstract boolean showAdInActivity(Activity activity);


    protected void onAdClosed(Activity activity) {
    }

    protected final void onActivityResumed() {
        if (getAdActionMode() == AdActionMode.ON_RESUME || getAdActionMode() == AdActionMode.ON_RESUME_OR_PAUSE) {
            runPendingAction();
        }

        AdHelper.refresh();
    }

    protected final void onActivityPaused() {
        // Pausing triggers the action only in ON_RESUME_OR_PAUSE mode; ON_RESUME mode keeps
        // waiting for the resume callback.
        if (getAdActionMode() == AdActionMode.ON_RESUME_OR_PAUSE) {
            runPendingAction();
        }

        AdHelper.refresh();
    }

    public static class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String intentAction = intent.getAction();
                if ("com.meldetec.suaraburungkakatuaoffline.broadcast.STATE_CHANGED"
                        .equals(intentAction)) {
                    String stateName = intent
                            .getStringExtra("com.meldetec.suaraburungkakatuaoffline.extra.STATE");
                    if (stateName == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        // valueOf throws for names outside the enum, so unknown states are ignored
                        // just like a missing extra.
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        case Paused:
                            // Remember the paused item once when requested
                            if (captureItem) {
                                Object item;
                                try {
                                    item = intent.getParcelableExtra("com.meldetec.suaraburungkakatuaoffline.extra.CURRENT_ITEM");
                                } catch (RuntimeException e) {
                                    item = null;
                                }
                                if (item instanceof AudioItem) {
                                    pendingItem = (AudioItem) item;
                                    captureItem = false;
                                }
                            }
                    }

                }
            }
        }
    }
}
