package com.meldetec.suaraburungkakatuaoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered tracks of an audio screen, with the current track, the shuffle and repeat modes and
 * the playback state. Its id is the storage key, whose part before '/' is the asset folder.
 */
public class Playlist {

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum PlaylistLoadMode { AUTOMATIC, MANUAL }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    final String id;
    final String name;
    final String folder;
    int versionCode;
    int playlistVersion;
    String versionName;
    long timestamp;

    private final List<AudioItem> items;
    /** The play order in shuffle mode: item positions, made by shuffle(). */
    private List<Integer> order;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.folder = id != null && id.indexOf('/') >= 0 ? id.substring(0, id.indexOf('/')) : "";
    }

    /** Playlists live in memory and in their files, so there is nothing to load beforehand. */
    static void ensureLoaded() {
    }

    /** Whether the arrays hold a remote playlist, which the playlist manager expands. */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (TrackType.fromName(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Whether the other is the same playlist, maybe in another state or instance. */
    boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    boolean isSame(Playlist other) {
        return this == other || (matches(other) && contentEquals(other));
    }

    /** Same tracks in the same order. */
    boolean contentEquals(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSameTrack(get(i), other.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    void shuffle() {
        List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        if (currentIndex != -1) {
            newOrder.remove(Integer.valueOf(currentIndex));
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    int size() {
        return items.size();
    }

    AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrent() {
        return get(currentIndex);
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the row is the current track. */
    boolean isAvailable(int index) {
        return index != -1 && index == currentIndex;
    }

    String getUrl(int index) {
        AudioItem item = get(index);
        return item != null ? item.url : null;
    }

    /**
     * Moves to the next track in play order. A finished track repeats in ONE_TRACK mode; past the
     * last track the list starts again only in ALL_TRACKS mode.
     *
     * @return false when there is no next track; the current track then stays
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> sequence = playOrder();
        int next = sequence.indexOf(currentIndex) + 1;
        if (next >= sequence.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = sequence.get(next);
        return true;
    }

    /** Moves to the track before the current one in play order; before the first, to the last in ALL_TRACKS mode. */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> sequence = playOrder();
        int previous = sequence.indexOf(currentIndex) - 1;
        if (previous < 0) {
            previous = repeatMode == RepeatMode.ALL_TRACKS ? sequence.size() - 1 : 0;
        }
        currentIndex = sequence.get(previous);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Builds a playlist from a screen's track arrays. cancel() may come from another thread while
     * addTracks fetches remote playlists.
     */
    public static class PlaylistBuilder {
        String storageKey;
        PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        int versionCode;
        int playlistVersion = 1;
        String versionName;
        long timestamp = System.currentTimeMillis();

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean pending = true;
        private volatile boolean cancelled;
        /** A remote playlist could not be read; build() then gives null. */
        private volatile boolean failed;
        /** The connection still waiting for its response, which cancel() closes. */
        private volatile HttpURLConnection waiting;

        PlaylistBuilder(Context context) {
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                versionCode = 0;
            }
            versionName = AppInfo.getVersionName(context);
        }

        PlaylistBuilder(String id, String name) {
            this.storageKey = id;
            this.ownerClass = name;
        }

        /** Adds the tracks of the arrays as they are. */
        PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        /** Adds the tracks of the arrays, each remote playlist replaced by the tracks it lists. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType type = TrackType.fromName(entry(trackTypes, i));
                    if (type != TrackType.PLAYLIST) {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                        continue;
                    }
                    try {
                        addM3u(files[i], entry(titles, i), entry(descriptions, i));
                    } catch (IOException e) {
                        // An unreachable playlist fails the build, so a partial list is never saved.
                        e.printStackTrace();
                        failed = true;
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Adds the entries of the M3U playlist at url. Relative entries are resolved against it;
         * an #EXTINF length of -1 marks a live stream and its text gives the title.
         */
        private void addM3u(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            waiting = connection;
            try {
                int code = cancelled ? -1 : connection.getResponseCode();
                waiting = null;
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String length = line.substring("#EXTINF:".length(), comma >= 0 ? comma : line.length()).trim();
                        live = length.startsWith("-");
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String entryUrl = new URL(new URL(url), line).toString();
                        items.add(new AudioItem(entryUrl, TextUtils.isEmpty(entryTitle) ? title : entryTitle, description,
                                live ? TrackType.STREAM : TrackType.FILE));
                        entryTitle = null;
                        live = false;
                    }
                }
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which can fail the connection's own call.
                if (!cancelled) {
                    throw e;
                }
                throw new IOException("Cancelled: " + url, e);
            } finally {
                waiting = null;
                connection.disconnect();
            }
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        /** The playlist, or null when a remote playlist could not be read. */
        Playlist build() {
            pending = false;
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(storageKey, ownerClass, new ArrayList<AudioItem>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.versionCode = versionCode;
            playlist.playlistVersion = playlistVersion;
            playlist.versionName = versionName;
            playlist.timestamp = timestamp;
            return playlist;
        }

        boolean isRunning() {
            return running;
        }

        /** Not built yet. */
        boolean isPending() {
            return pending;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection connection = waiting;
            if (connection != null) {
                // Unblocks the worker waiting for a response.
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and reads it back. stopMode may be set from
     * another thread while a worker reads.
     */
    public static class PlaylistFile {
        public enum StopMode { NONE, CANCEL }

        volatile StopMode stopMode = StopMode.NONE;
        /** When the file was saved, in epoch milliseconds. */
        long savedTime;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean aborted;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isReading() {
            return reading;
        }

        boolean isWriting() {
            return writing;
        }

        boolean isCancelled() {
            return stopMode == StopMode.CANCEL;
        }

        /** Whether a read or write was stopped before it was done. */
        boolean isAborted() {
            return aborted;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        void open(Context context, String filename) throws IOException {
            reading = true;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (stopMode != StopMode.NONE) {
                            aborted = true;
                            return;
                        }
                        text.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(text.toString("UTF-8"));
                savedTime = json.getLong("savedTime");
            } catch (JSONException e) {
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                reading = false;
            }
        }

        /** The playlist of the file that open() read. */
        Playlist read(Context context) throws IOException {
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", ""),
                            track.optString("description", ""), TrackType.valueOf(track.getString("media")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
                result.versionCode = json.getInt("versionCode");
                result.playlistVersion = json.getInt("playlistVersion");
                result.versionName = json.optString("versionName", null);
                result.timestamp = json.getLong("timestamp");
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        void save(Context context, String filename) throws IOException {
            writing = true;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("versionCode", playlist.versionCode);
                out.put("playlistVersion", playlist.playlistVersion);
                out.put("versionName", playlist.versionName);
                out.put("timestamp", playlist.timestamp);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("media", item.media.name()));
                }
                out.put("tracks", tracks);
                savedTime = System.currentTimeMillis();
                out.put("savedTime", savedTime);

                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                throw new IOException("Cannot write " + filename, e);
            } finally {
                writing = false;
            }
        }
    }
}
