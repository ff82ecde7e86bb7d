/*
 * Callback that fills the Audio156577 activity's track-info fields when a lookup finishes: title
 * and description come from the item, artist, album and year from the TrackInfo, and then dialog 2
 * is shown.
 */
package com.meldetec.suaraburungkakatuaoffline;

final class Audio156577_TrackInfoListener implements TrackInfoCallback {

	final Audio156577 activity;
	final AudioItem item;

	Audio156577_TrackInfoListener(final Audio156577 audio, final AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {

		this.activity.removeDialog(3);
		this.activity.resetTrackInfoState();
		this.activity.trackTitle = this.item.title;
		// A null info still shows the dialog, with artist, album and year set blank.
		if (info != null) {
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfo();
		this.activity.showDialog(2);
	}
}
