/*
 * Exercises the small helpers the audio screens use, all in one test. It checks the time formatter
 * on worked values, and that the blink timer keeps a single half-second beat however often it is
 * started. It also checks that theme lookups return the toolbar's text colour and a dimmed copy,
 * and that app facts and the default player type come from resources and settings.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * The small helpers the audio screens call: times, the blinking time view, theme colours, app facts and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackHelpersTest {
    /**
     * Counted by the blink timer's callback, so the beats can be checked after simulated time
     * passes.
     */
    private int ticks;

    @Test
    public void helpersGiveWhatTheScreensUse() {
        // Worked values: 999 ms truncates to 0:00, 75000 ms is 1:15, and 7500000 ms is 125
        // minutes, shown as 125:00 because minutes never roll over into hours.
        assertEquals(Arrays.asList("0:00", "0:59", "1:15", "59:59", "125:00"), Arrays.asList(TimeFormatter.format(999),
                TimeFormatter.format(59999), TimeFormatter.format(75000), TimeFormatter.format(3599999), TimeFormatter.format(7500000)));

        // The screen starts the timer on every state change; it keeps one beat of a half second.
        BlinkTimer timer = new BlinkTimer(() -> ticks++);
        timer.start();
        // A second start must not add a second beat: over 1200 ms a single half-second beat fires
        // at 500 and 1000 ms, giving 2 ticks.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(2, ticks);
        timer.stop();
        // After stop, two more simulated seconds must add no tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, ticks);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(activity.getColor(R.color.primary), ThemeUtils.resolveColor(activity, R.attr.colorPrimary));
        int toolbarStyle = ThemeUtils.resolveThemeId(activity, R.attr.toolbar_theme);
        assertEquals(R.style.ToolbarTheme, toolbarStyle);
        Context toolbar = ThemeUtils.getThemedContext(activity, toolbarStyle);
        int active = ThemeUtils.getToolbarColor(toolbar);
        // Passing the active colour asks for its inactive form, which the checks below expect to
        // keep the RGB and lower only the alpha.
        int inactive = ThemeUtils.getToolbarColor(toolbar, active);
        // The dark toolbar's text colour, and the same colour dimmed for inactive controls.
        assertEquals(Arrays.asList(0xFFFFFF, 0xFFFFFF), Arrays.asList(active & 0xFFFFFF, inactive & 0xFFFFFF));
        // Active alpha must be above 0xC0, and inactive alpha must be nonzero and under half of
        // the active alpha.
        assertTrue(Color.alpha(active) > 0xC0 && Color.alpha(inactive) > 0 && Color.alpha(inactive) < Color.alpha(active) / 2);

        Application app = RuntimeEnvironment.getApplication();
        int theme = AppInfo.getThemeId(app);
        assertEquals(R.style.AppTheme, theme);
        assertEquals(app.getString(R.string.app_name), AppInfo.getAppLabel(app, theme));
        assertEquals("5.0.5", AppInfo.getVersionName(app));
        // With no saved choice, the default player type is STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayerType(app));
    }
}
