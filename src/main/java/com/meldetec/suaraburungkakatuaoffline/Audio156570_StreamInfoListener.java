package com.meldetec.suaraburungkakatuaoffline;

final class Audio156570_StreamInfoListener
implements OnlineMetadataTask.TrackLoadListener {
    final Audio156570 activity;
    final AudioItem item;

    Audio156570_StreamInfoListener(Audio156570 audio156570, AudioItem audioItem) {
        this.activity = audio156570;
        this.item = audioItem;
    }

    @Override
    public final void onPlaylistError(String text, int code) {
        // Only codes -3 and -1 fall through to keep the text. Every other code returns and leaves
        // lastBadUrl unchanged.
        switch (code) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.activity.lastBadUrl = text;
    }

    @Override
    public final void onPlaylistReady(StreamMetadata trackResult) {
        this.activity.showTrackInfo(this.item, trackResult);
    }
}
