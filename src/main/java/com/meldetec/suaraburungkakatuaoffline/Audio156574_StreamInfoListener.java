package com.meldetec.suaraburungkakatuaoffline;

final class Audio156574_StreamInfoListener
implements OnlineMetadataTask.TrackLoadListener {
    final Audio156574 activity;
    final AudioItem item;

    Audio156574_StreamInfoListener(Audio156574 audio156574, AudioItem audioItem) {
        this.activity = audio156574;
        this.item = audioItem;
    }

    @Override
    public final void onPlaylistError(String text, int code) {
        // Only codes -3 and -1 fall through to keep the text. Every other code returns and leaves
        // lastTrackHtml unchanged.
        switch (code) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.activity.lastTrackHtml = text;
    }

    @Override
    public final void onPlaylistReady(StreamMetadata trackResult) {
        this.activity.showTrackInfo(this.item, trackResult);
    }
}
