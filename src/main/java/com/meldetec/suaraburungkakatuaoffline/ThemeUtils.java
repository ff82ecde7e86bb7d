package com.meldetec.suaraburungkakatuaoffline;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour in a theme attribute. */
    public static int resolveColor(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrResId, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /** The style that a theme attribute names, 0 if none. */
    public static int resolveThemeId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrResId, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The active tint of a toolbar style: its primary text colour. */
    public static int getToolbarColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The inactive tint of a toolbar style: the active colour at the style's disabled alpha. */
    public static int getToolbarColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        int alpha = Math.round(value.getFloat() * (activeColor >>> 24));
        return (alpha << 24) | (activeColor & 0x00FFFFFF);
    }
}
