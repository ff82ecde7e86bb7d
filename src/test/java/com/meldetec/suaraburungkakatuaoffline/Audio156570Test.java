/*
 * Runs the inherited AudioScreenTest tests on Audio156570 and adds one that calls the screen's
 * private playlist methods and reads its playlist field by reflection. Each step waits on the
 * device until the playlist manager reports the expected status, and from the load on also until
 * the screen holds a different playlist object.
 */
package com.meldetec.suaraburungkakatuaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class Audio156570Test extends AudioScreenTest<Audio156570> {
    public Audio156570Test() {
        super(Audio156570.class, "Palm Cockatoo", "Audio156570");
    }

    /**
     * The screen's own save, load and expand requests through its playlist manager, each result taken up by
     * the screen. Asset tracks reach none of them from a menu, so the screen's methods are called directly.
     */
    @Test
    public void playlistManagerSavesLoadsAndExpandsTheScreensPlaylist() {
        Playlist built = (Playlist) screen("playlist");
        // Saving first leaves a file for the load to read.
        screen("savePlaylist");
        user.device.until(() -> Audio156570_PlaylistManager.getStatus(user.screen) == PlaylistStatus.SAVED);
        assertTrue(user.device.app.getFileStreamPath("Audio156570_playlist.json").isFile());

        Audio156570_PlaylistManager.setLoadedPlaylist(null);
        // The argument is one day in milliseconds, 86,400,000, and reaches the method through
        // reflection as a Long.
        screen("loadPlaylist", 1000L * 60 * 60 * 24);
        // The status alone may still read SAVED from the save above, so the new playlist object is
        // what shows the load ended.
        user.device.until(() -> screen("playlist") != built && Audio156570_PlaylistManager.getStatus(user.screen) == PlaylistStatus.SAVED);
        Playlist loaded = (Playlist) screen("playlist");
        assertSame(Audio156570_PlaylistManager.getLoadedPlaylist(), loaded);
        assertTrue(loaded.contentEquals(built));

        screen("expandPlaylist");
        user.device.until(() -> screen("playlist") != loaded && Audio156570_PlaylistManager.getStatus(user.screen) == PlaylistStatus.SAVED);
        Playlist expanded = (Playlist) screen("playlist");
        assertSame(Audio156570_PlaylistManager.getLoadedPlaylist(), expanded);
        assertNotSame(loaded, expanded);
        assertEquals("Audio156570/playlist_626575_417767_156570", expanded.id);
        assertTrue(expanded.contentEquals(built));
        assertEquals(Arrays.asList("Palm Cockatoo call 1", "Palm Cockatoo call 2", "Palm Cockatoo call 3"), user.rows());
    }

    /** Calls the screen's method of that name, or reads its field. */
    private Object screen(String name, Object... args) {
        try {
            // The first declared method with this name and argument count is taken; overloads of
            // equal count are not told apart.
            for (Method method : Audio156570.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(user.screen, args);
                }
            }
            // With no such method the name is read as a field.
            Field field = Audio156570.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(user.screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
