/*
 * Keeps each item's cache record in a HashMap keyed by its URI string. Setters go through entry,
 * which creates a default record on first use, while getters fall back to an empty record that is
 * never stored. write/read and the Parcelable pair use the same field order: URI, path, state
 * name, pinned, progress. Neither form carries the listener, so a loaded or unparcelled map
 * reports to no one until setListener is called.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from each item's URI to its record. It travels to the saver and back
 * from the loader as a Parcelable, and is stored in the cache file by write and read. The setters
 * create missing entries; every status change is passed to the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * A new record starts as state NONE, path "", progress 0 and not pinned. A setter on an
     * unknown URI therefore leaves those defaults in the other fields and makes hasItem true.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gets a fresh record that is not stored, so changing it has no effect on
        // the map and hasItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public void setItemStatusWithProgress(String uri, int progress, CacheItem.CacheState status) {
        // Progress is stored before setItemStatus fires the listener, so a listener that reads the
        // record sees the new progress.
        entry(uri).progress = progress;
        setItemStatus(uri, status);
    }

    @Override
    public void setItemStatus(String uri, CacheItem.CacheState status) {
        entry(uri).state = status;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    @Override
    public void setItemPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public void setItemFlag(String uri, boolean pinned) {
        entry(uri).pinned = pinned;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).pinned;
    }

    @Override
    public CacheItem.CacheState getItemStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getItemPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getItemName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Uri.parse("/a/song.mp3") gives "song.mp3"; a URI with no path segments gives null, which
        // becomes "".
        return name != null ? name : "";
    }

    /** A file in the cache directory named by the URI's hash and its last segment. */
    @Override
    public String generatePath(String uri) {
        // The hash is printed as unsigned hex, so a negative hashCode such as -1 becomes
        // "ffffffff", giving a file named ffffffff_song.mp3 in the audio cache directory.
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + getItemName(uri)).getPath();
    }

    private void put(String uri, String path, String state, boolean pinned, int progress) {
        CacheItem item = entry(uri);
        item.path = path;
        // valueOf throws IllegalArgumentException for a name that is not a CacheState, which ends
        // the read or unparcel.
        item.state = CacheItem.CacheState.valueOf(state);
        item.pinned = pinned;
        item.progress = progress;
    }

    /** Writes the map in the cache file's form. */
    void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many records follow. path and state must be
        // non-null here, and writeUTF refuses any string longer than 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
    }

    /** Reads a map written by write. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Java evaluates the arguments left to right, which matches the field order of write. A
        // count of zero or less gives an empty map, and a repeated URI overwrites the earlier
        // record.
        for (int i = in.readInt(); i > 0; i--) {
            map.put(in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean(), in.readInt());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.state.name());
            // pinned travels as 1 or 0; createFromParcel reads any non-zero value back as true.
            out.writeInt(item.pinned ? 1 : 0);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                map.put(in.readString(), in.readString(), in.readString(), in.readInt() != 0, in.readInt());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
