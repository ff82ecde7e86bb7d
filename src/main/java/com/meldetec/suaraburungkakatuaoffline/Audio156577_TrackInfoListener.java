package com.meldetec.suaraburungkakatuaoffline;

/**
 * Fills the activity's track fields for one item, then shows dialog 2.
 */
final class Audio156577_TrackInfoListener implements TrackInfoCallback {

	final /* synthetic */ Audio156577 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio156577_TrackInfoListener(final Audio156577 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {

		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoState();
		this.this$0.trackTitle = this.val$item.title;
		// A null info leaves artist, album and year blank instead of null.
		if (info != null) {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackYear = info.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		// The Shoutcast field is always cleared for a plain item.
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		// The fields are set before the view update and showDialog, so the dialog shows this item.
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfo();
		this.this$0.showDialog(2);
	}
}
