package com.meldetec.suaraburungkakatuaoffline;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme of the application. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's name as the launcher shows it. */
    public static String getAppLabel(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
