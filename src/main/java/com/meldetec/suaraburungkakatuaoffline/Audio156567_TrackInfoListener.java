/*
 * Fills the host Audio156567's track-info fields once track info loads, combining the AudioItem's
 * title and description with the loaded artist, album and year. It then refreshes the views and
 * shows dialog 2 after removing dialog 3.
 */
package com.meldetec.suaraburungkakatuaoffline;

final class Audio156567_TrackInfoListener implements TrackInfoCallback {
    final Audio156567 audio;
    final AudioItem audioItem;
    
    Audio156567_TrackInfoListener(final Audio156567 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoState();
        this.audio.trackInfoTitle = this.audioItem.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // prepareTrackInfo runs here, after the fields and views are set.
        this.audio.prepareTrackInfo();
        this.audio.showDialog(2);
    }
}
