package com.meldetec.suaraburungkakatuaoffline;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast are
 * left blank.
 */
final class Audio156577_ShowItemInfo implements Runnable {

	final /* synthetic */ Audio156577 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio156577_ShowItemInfo(final Audio156577 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {

		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoState();
		this.this$0.prepareTrackInfo();
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
