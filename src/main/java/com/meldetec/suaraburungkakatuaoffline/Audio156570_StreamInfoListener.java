package com.meldetec.suaraburungkakatuaoffline;

final class Audio156570_StreamInfoListener
implements OnlineMetadataTask.TrackLoadListener {
    final Audio156570 this$0;
    final AudioItem val$item;

    Audio156570_StreamInfoListener(Audio156570 audio156570, AudioItem audioItem) {
        this.this$0 = audio156570;
        this.val$item = audioItem;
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
        this.this$0.lastBadUrl = text;
    }

    @Override
    public final void onPlaylistReady(StreamMetadata trackResult) {
        this.this$0.showTrackInfo(this.val$item, trackResult);
    }
}
