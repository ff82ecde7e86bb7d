package com.meldetec.suaraburungkakatuaoffline;

/**
 * The media type of a track, as the screens' track type arrays name it.
 */
public enum TrackType {
    /** A file packaged in the app's assets. */
    ASSET,
    /** A remote file, which can be cached. */
    FILE,
    /** A live stream. */
    STREAM,
    /** A remote M3U playlist, expanded into its entries. */
    PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** The type named in a track type array, such as "asset"; unknown names are assets. */
    static TrackType fromName(String name) {
        for (TrackType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return ASSET;
    }
}
