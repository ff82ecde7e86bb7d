/*
 * A callback for a track metadata lookup on one item. It closes the progress dialog, fills the
 * activity's track-info fields with the item's title and description plus the returned artist,
 * album and year, and then shows the track-info dialog.
 */
package com.meldetec.suaraburungkakatuaoffline;

final class Audio156576_TrackInfoListener
	implements TrackInfoCallback
{
	Audio156576_TrackInfoListener(Audio156576 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackMetadata)
	{
		// The progress dialog is removed before the track-info dialog is shown.
		activity.removeDialog(Audio156576.DIALOG_PROGRESS_TRACKINFO);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null, so the
		// views always receive text.
		if (trackMetadata != null)
		{
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		activity.showDialog(Audio156576.DIALOG_TRACKINFO);
	}

	final Audio156576 activity;
	final AudioItem item;
}
