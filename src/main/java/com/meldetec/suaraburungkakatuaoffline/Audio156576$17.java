package com.meldetec.suaraburungkakatuaoffline;

final class Audio156576$17
	implements TrackInfoListener
{
	Audio156576$17(Audio156576 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata trackMetadata)
	{
		// Progress dialog 3 is removed before track-info dialog 2 is shown.
		activity.removeDialog(3);
		Audio156576.access$5000(activity);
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
		Audio156576.access$4800(activity);
		activity.showingTrackInfo = true;
		Audio156576.access$5200(activity);
		activity.showDialog(2);
	}

	final Audio156576 activity;
	final AudioItem item;
}
