/*
 * Holds one track's address, display text and source type, and travels between the service and the
 * screens as a Parcelable. Track identity, used to tell whether two items are the same track, is
 * the url plus the source type, not the title.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset track's url is its file name in the playlist's asset folder.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType media;

    AudioItem(String url, String title, String description, TrackType media) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.media = media;
    }

    /** A placeholder that matches no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two null items match each other, and TextUtils.equals treats two null urls as equal. The
        // same url as ASSET and as FILE counts as two different tracks.
        return a == b || (a != null && b != null && TextUtils.equals(a.url, b.url) && a.media == b.media);
    }

    boolean isSameTrack(AudioItem other) {
        return isSameTrack(this, other);
    }

    boolean isCacheable() {
        // Only FILE tracks can be downloaded into the cache; AudioListAdapter offers the cache
        // actions for these alone.
        return media == TrackType.FILE;
    }

    /** Whether the track has an address worth sharing: every track that is not an asset. */
    boolean hasUrl() {
        return media != TrackType.ASSET && !TextUtils.isEmpty(url);
    }

    boolean isAsset() {
        return media == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // media must be non-null because its name is written. createFromParcel reads the fields
        // back in exactly this order.
        out.writeString(media.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // media is filled in last because its name comes last in the parcel; valueOf fails on
            // an unknown name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.media = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
