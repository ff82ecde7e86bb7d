/*
 * Fills the track-info fields of the Audio156570 activity when metadata for one item has loaded,
 * then refreshes its views and swaps dialog 3 for dialog 2. Title and description always come from
 * the item; only artist, album and year come from the metadata.
 */
package com.meldetec.suaraburungkakatuaoffline;

final class Audio156570_TrackInfoListener
implements TrackInfoCallback {
    final Audio156570 activity;
    final AudioItem item;

    Audio156570_TrackInfoListener(Audio156570 audio156570, AudioItem audioItem) {
        this.activity = audio156570;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields and views are set, just before dialog 2 opens.
        this.activity.prepareTrackInfo();
        this.activity.showDialog(2);
    }
}
