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
		// Progress dialog 3 is removed before track-info dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are set to empty strings rather than null.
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
		activity.showDialog(2);
	}

	final Audio156576 activity;
	final AudioItem item;
}
