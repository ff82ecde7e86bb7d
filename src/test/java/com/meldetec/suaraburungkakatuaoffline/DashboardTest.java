/*
 * Checks the launcher dashboard under Robolectric. The package's launch intent must name the
 * dashboard, which shows the app title, a header image and a last row for rating. The rating row
 * opens the market link, or the web store when no activity handles that link. The menu opens the
 * about screen, whose Up button finishes it. startLauncher, rows and clickRow are shared with
 * ScreenUser, which uses them to reach each audio screen from its row.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * The two URIs the rating row is expected to open: the market scheme first, and the http store
     * page as the fallback when nothing handles the first.
     */
    private static final String STORE = "market://details?id=com.meldetec.suaraburungkakatuaoffline";
    private static final String WEB_STORE = "http://play.google.com/store/apps/details?id=com.meldetec.suaraburungkakatuaoffline";

    /**
     * Resolves the launch intent as the home screen would and asserts it targets the dashboard
     * before building that activity with setup (create, start, resume); a package with no launch
     * intent would fail here with a NullPointerException.
     */
    static AndromoDashboardActivity startLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AndromoDashboardActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(AndromoDashboardActivity.class, launch).setup().get();
    }

    static ListView rows(Activity dashboard) {
        ListView list = (ListView) dashboard.findViewById(android.R.id.list);
        // Measuring and laying out with fixed bounds makes the ListView create its child views;
        // without this, getChildAt returns null and clicks land on nothing. A height of 2000
        // leaves room for every row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    static void clickRow(Activity dashboard, String title) {
        ListView list = rows(dashboard);
        for (int i = 0; i < list.getCount(); i++) {
            // The adapter item is compared as a String, so rows are expected to be backed by their
            // titles; child index i equals the adapter position only while the list sits at its
            // first row, which holds after the fresh layout in rows.
            if (title.equals(list.getItemAtPosition(i))) {
                // The position is passed as both position and id; if no title matches, the loop
                // ends in the AssertionError below.
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void launcherShowsHeaderAndRows() {
        AndromoDashboardActivity dashboard = startLauncher();

        assertEquals("Suara Burung Kakatua Offline", dashboard.getActionBar().getTitle());
        ListView list = rows(dashboard);
        assertEquals("Rate this app", list.getItemAtPosition(list.getCount() - 1));
        // The header image is expected as the second child of the list's parent, and isShown
        // checks it and all its ancestors are visible.
        AspectRatioImageView header = (AspectRatioImageView) ((android.view.ViewGroup) list.getParent()).getChildAt(1);
        assertTrue(header.isShown());
    }

    @Test
    public void storeRowOpensTheMarketOrTheWebStore() {
        AndromoDashboardActivity dashboard = startLauncher();
        Application app = RuntimeEnvironment.getApplication();

        clickRow(dashboard, "Rate this app");
        // checkActivities is still off here, so Robolectric records the started intent without
        // resolving it, and the market URI is what the row asks for first.
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse(STORE), market.getData());

        // With nothing handling market: links, the web store opens instead.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_STORE)), browser);
        clickRow(dashboard, "Rate this app");
        assertEquals(Uri.parse(WEB_STORE), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void aboutOpensFromTheMenuAndUpReturns() {
        AndromoDashboardActivity dashboard = startLauncher();

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.about));
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        // Runs work the about screen posted to the main thread so its texts are filled before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("About Suara Burung Kakatua Offline", about.getActionBar().getTitle());
        assertEquals("Version 5.0.5", text(about, R.id.app_version));
        assertEquals("Developed by indonesia", text(about, R.id.app_developer));
        assertEquals("Build 5.0.5/404", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));

        // android.R.id.home is the Up button; the about screen is expected to finish rather than
        // start the dashboard again.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    /**
     * Asserts the view is visible on screen before reading its text, so a hidden but filled field
     * still fails.
     */
    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        assertTrue(view.isShown());
        return view.getText().toString();
    }
}
