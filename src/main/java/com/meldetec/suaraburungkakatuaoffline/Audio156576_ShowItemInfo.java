/*
 * A Runnable that fills the activity's track-info fields from an AudioItem's title and description
 * only, blanking artist, album, year and shoutcast. It closes the progress dialog, refreshes the
 * views, and then shows the track-info dialog.
 */
package com.meldetec.suaraburungkakatuaoffline;

final class Audio156576_ShowItemInfo
	implements Runnable
{
	Audio156576_ShowItemInfo(Audio156576 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio156576.DIALOG_PROGRESS_TRACKINFO);
		activity.resetTrackInfoState();
		activity.prepareTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio156576.DIALOG_TRACKINFO);
	}

	final Audio156576 activity;
	final AudioItem item;
}
