package com.meldetec.suaraburungkakatuaoffline;

final class Audio156570_TrackInfoListener
implements TrackInfoCallback {
    final Audio156570 this$0;
    final AudioItem val$item;

    Audio156570_TrackInfoListener(Audio156570 audio156570, AudioItem audioItem) {
        this.this$0 = audio156570;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata blanks artist, album and year. Title and description always come from the
        // item.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields and views are set, just before dialog 2 opens.
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
    }
}
