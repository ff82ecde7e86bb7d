/*
 * Runnable that shows an item's own title and description as track info on the Audio156577
 * activity: it removes dialog 3, resets and prepares track-info state, blanks the other fields,
 * refreshes the views and shows dialog 2.
 */
package com.meldetec.suaraburungkakatuaoffline;

final class Audio156577_ShowItemInfo implements Runnable {

	final Audio156577 activity;
	final AudioItem item;

	Audio156577_ShowItemInfo(final Audio156577 audio, final AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		this.activity.removeDialog(3);
		this.activity.resetTrackInfoState();
		this.activity.prepareTrackInfo();
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
