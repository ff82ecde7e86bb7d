package com.meldetec.suaraburungkakatuaoffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links; which store the build targets is read from the app's settings.
 */
public final class MarketHelper {
    private static final String DETAILS_PREFIX = "details?id=";

    private MarketHelper() {
    }

    public static boolean isAmazonStore() {
        return AndromoApplication.getAppResources().getBoolean(R.bool.amazon_store);
    }

    public static boolean isCustomStore() {
        return AndromoApplication.getAppResources().getBoolean(R.bool.custom_store);
    }

    /** The Amazon form of a Play details link, or "" when the link names no app. */
    public static String toAmazonId(String link) {
        if (link != null && link.startsWith(DETAILS_PREFIX) && link.length() > DETAILS_PREFIX.length()) {
            return "android?p=" + link.substring(DETAILS_PREFIX.length());
        }
        return "";
    }

    /** The custom store's address (setting custom_store_link, %s for the app id) for a Play details link, or "". */
    public static String getCustomStoreLink(Context context, String link) {
        String format = context.getString(R.string.custom_store_link);
        return format.length() > 0 && link.startsWith(DETAILS_PREFIX) ? String.format(format, link.substring(DETAILS_PREFIX.length())) : "";
    }

    public static void openUrl(Context context, String url, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
