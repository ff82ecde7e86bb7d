/*
 * Builds a three-track playlist, puts it in an AudioListAdapter inside a RecyclerView with a
 * linear layout manager, and checks the rows, which row is marked as current, and the tap and
 * context-menu callbacks. The tap callback records positions in clicks. The menu callback keeps
 * the latest menu and its position, then adds one item that items() reads back as group:id.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The track list as a screen sets it up: rows, the current track, taps and context menus.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {
    /**
     * Row positions passed to the tap callback, in tap order.
     */
    private final List<Integer> clicks = new ArrayList<Integer>();
    private final List<Integer> menuPositions = new ArrayList<Integer>();
    /**
     * The menu from the latest long-click; each new long-click replaces it.
     */
    private ContextMenu menu;

    @Test
    public void showsRowsMarksCurrentAndReportsTapsAndContextMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder(PlaylistManagerTest.KEY, "Audio156567").addTracks(
                new String[] {"track_1.wav", "track_2.wav", "http://127.0.0.1:9/song.mp3"},
                new String[] {"One", "Two", "Three"}, new String[] {"First", "Second", "Third"},
                new String[] {"asset", "asset", "file"}).build();
        // Index 1 makes "Two" the activated row, as the first assertion expects.
        playlist.setCurrentIndex(1);
        RecyclerView recyclerView = new RecyclerView(activity, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new AudioListAdapter(activity, position -> clicks.add(position), (contextMenu, position) -> {
            menu = contextMenu;
            menuPositions.add(position);
            // Menu.FIRST is 1, so this item's group is 6 and its id is the row position, which
            // gives "6:0" for the first row.
            contextMenu.add(Menu.FIRST + 5, position, 0, "Track info");
        }, playlist, android.R.layout.simple_list_item_2));
        activity.setContentView(recyclerView);
        // Runs the pending layout so the rows exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The recycler's first child is taken as a ListView, and its children as the rows in
        // playlist order.
        ListView list = (ListView) recyclerView.getChildAt(0);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + "|"
                    + ((TextView) row.findViewById(android.R.id.text2)).getText() + "|" + row.isActivated());
        }
        assertEquals(Arrays.asList("One|First|false", "Two|Second|true", "Three|Third|false"), rows);

        list.getChildAt(2).performClick();
        list.getChildAt(0).performLongClick();
        // The first menu is read here, because the next long-click overwrites the menu field.
        List<String> items = items();
        list.getChildAt(2).performLongClick();

        assertEquals(Arrays.asList(2), clicks);
        assertEquals(Arrays.asList(0, 2), menuPositions);
        assertEquals(Arrays.asList("6:0"), items);
        // The second menu has the callback's item first, then four more items whose id is also the
        // row position, 2.
        assertEquals(Arrays.asList("6:2", "11:2", "12:2", "13:2", "19:2"), items());
    }

    /** The menu's items as group:id. */
    private List<String> items() {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getGroupId() + ":" + menu.getItem(i).getItemId());
        }
        return items;
    }
}
