package com.meldetec.suaraburungkakatuaoffline;

final class Audio156574_StreamInfoListener
implements OnlineMetadataTask.StreamInfoListener {
    final Audio156574 activity;
    final AudioItem item;

    Audio156574_StreamInfoListener(Audio156574 audio156574, AudioItem audioItem) {
        this.activity = audio156574;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfoError(String url, int code) {
        // Only codes -3 and -1 fall through to keep the URL. Every other code returns and leaves
        // lastBadStreamUrl unchanged.
        switch (code) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.activity.lastBadStreamUrl = url;
    }

    @Override
    public final void onStreamInfoReady(StreamMetadata trackResult) {
        this.activity.showTrackInfo(this.item, trackResult);
    }
}
