/*
 * Runnable that, when run, closes dialog 3, fills the activity's track-info fields from the given
 * item with no extra metadata, refreshes the views and opens dialog 2, writing straight into the
 * activity's shared fields.
 */
package com.meldetec.suaraburungkakatuaoffline;

final class Audio156574_ShowItemInfo
implements Runnable {
    final Audio156574 activity;
    final AudioItem item;

    Audio156574_ShowItemInfo(Audio156574 audio156574, AudioItem audioItem) {
        this.activity = audio156574;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This path shows only the item's title and description. Here prepareTrackInfo runs before
        // the fields are set.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoState();
        this.activity.prepareTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings rather than null by this
        // path.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Views refresh only after every field is set, and showingTrackInfo turns true before
        // dialog 2 opens.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
