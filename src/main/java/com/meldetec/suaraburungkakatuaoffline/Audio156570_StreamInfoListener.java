package com.meldetec.suaraburungkakatuaoffline;

final class Audio156570_StreamInfoListener
implements OnlineMetadataTask.StreamInfoListener {
    final Audio156570 activity;
    final AudioItem item;

    Audio156570_StreamInfoListener(Audio156570 audio156570, AudioItem audioItem) {
        this.activity = audio156570;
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
