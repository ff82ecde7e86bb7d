package com.meldetec.suaraburungkakatuaoffline;

/**
 * Passes a track load result for one item back to the activity.
 */
final class Audio156577_StreamInfoListener implements OnlineMetadataTask.StreamInfoListener {

	final Audio156577 activity;
	final AudioItem item;

	Audio156577_StreamInfoListener(final Audio156577 audio, final AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfoReady(final StreamMetadata result) {

		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onStreamInfoError(final String errorUrl, final int errorCode) {

		// Only error codes -3 and -1 store the URL in lastBadStreamUrl. Any other failure is ignored.
		if (errorCode == -3
				|| errorCode == -1) {
			this.activity.lastBadStreamUrl = errorUrl;
		}
	}
}
