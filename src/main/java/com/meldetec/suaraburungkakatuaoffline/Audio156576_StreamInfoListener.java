/*
 * A callback for a stream metadata lookup on one item. On success it passes the item and the
 * metadata to the activity's showTrackInfoDialog, and on error it only records the stream URL for
 * certain status codes.
 */
package com.meldetec.suaraburungkakatuaoffline;

final class Audio156576_StreamInfoListener
	implements OnlineMetadataTask.StreamInfoListener
{
	Audio156576_StreamInfoListener(Audio156576 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfoError(String streamUrl, int trackLoadStatus)
	{
		switch (trackLoadStatus)
		{
		// Only status codes -3 and -1 store the URL. Every other code is ignored.
		case -3:
		case -1:
			activity.lastBadStreamUrl = streamUrl;
			break;

		default:
			break;
		}
	}

	@Override
	public final void onStreamInfoReady(StreamMetadata trackResult)
	{
		activity.showTrackInfoDialog(item, trackResult);
	}

	final Audio156576 activity;
	final AudioItem item;
}
