/*
 * Fills the host Audio156567's track-info fields from an AudioItem alone, leaving artist, album,
 * year and shoutcast blank. It then refreshes the views and shows dialog 2 after removing dialog
 * 3.
 */
package com.meldetec.suaraburungkakatuaoffline;

final class Audio156567_ShowItemInfo implements Runnable {
    final Audio156567 audio;
    final AudioItem audioItem;
    
    Audio156567_ShowItemInfo(final Audio156567 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoState();
        // prepareTrackInfo runs here before the fields are set, whereas the track-info listener
        // calls it afterwards.
        this.audio.prepareTrackInfo();
        this.audio.trackInfoTitle = this.audioItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
