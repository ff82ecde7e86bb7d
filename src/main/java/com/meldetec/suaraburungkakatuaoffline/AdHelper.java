package com.meldetec.suaraburungkakatuaoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded or shown, and a banner
 * container stays empty and hidden.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void initialize() {
    }

    public static void showBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
