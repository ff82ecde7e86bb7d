package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of one audio screen, opened from the launcher's row of that title; the Device does the
 * system's part.
 */
final class ScreenUser<T extends Activity> {
    final Device device;
    final ActivityController<T> controller;
    final T screen;

    ScreenUser(Class<T> type, String title) {
        this(type, title, new Device());
    }

    /** Opens the screen on a device that another user's screens already run on. */
    ScreenUser(Class<T> type, String title, Device device) {
        this.device = device;
        AndromoDashboardActivity dashboard = DashboardTest.startLauncher();
        DashboardTest.clickRow(dashboard, title);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        device.pass(100);
    }

    private ListView list() {
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The titles of the rows, with "*" before the one marked current. */
    List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add((row.isActivated() ? "*" : "") + ((TextView) row.findViewById(android.R.id.text1)).getText());
        }
        return rows;
    }

    void tapRow(int position) {
        list().getChildAt(position).performClick();
        device.pass(100);
    }

    /** Long-presses a row and shows the entries of its context menu. */
    List<String> contextMenu(int position) {
        ListView items = contextMenuList(position);
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(items.getItemAtPosition(i).toString());
        }
        return entries;
    }

    /** Long-presses a row and picks the entry with this text from its context menu. */
    void contextMenu(int position, String entry) {
        int index = contextMenu(position).indexOf(entry);
        if (index < 0) {
            throw new AssertionError("no context menu entry " + entry);
        }
        ListView items = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        items.performItemClick(items.getChildAt(index), index, index);
        device.pass(100);
    }

    private ListView contextMenuList(int position) {
        list().getChildAt(position).performLongClick();
        device.run();
        return (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void tap(int id) {
        screen.findViewById(id).performClick();
        device.pass(100);
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        device.pass(100);
    }

    /** The options menu as the toolbar holds it. */
    Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** The playback service the screen is bound to. */
    AudioService player() {
        return device.service(AudioService.class);
    }

    /** Answers the screen's pending permission request as the system's dialog does. */
    void answerPermissionRequest(String permission, boolean granted) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (granted) {
            shadowOf(device.app).grantPermissions(permission);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
        device.pass(100);
    }

    /** What the screen last started, such as a share or settings intent. */
    Intent started() {
        return shadowOf(screen).getNextStartedActivity();
    }
}
