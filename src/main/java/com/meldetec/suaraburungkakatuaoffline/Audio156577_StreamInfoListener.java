package com.meldetec.suaraburungkakatuaoffline;

/**
 * Passes a track load result for one item back to the activity.
 */
final class Audio156577_StreamInfoListener implements OnlineMetadataTask.TrackLoadListener {

	final /* synthetic */ Audio156577 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio156577_StreamInfoListener(final Audio156577 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onPlaylistReady(final StreamMetadata result) {

		this.this$0.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onPlaylistError(final String errorUrl, final int errorCode) {

		// Only error codes -3 and -1 store the URL in lastBadStreamUrl. Any other failure is ignored.
		if (errorCode == -3
				|| errorCode == -1) {
			this.this$0.lastBadStreamUrl = errorUrl;
		}
	}
}
