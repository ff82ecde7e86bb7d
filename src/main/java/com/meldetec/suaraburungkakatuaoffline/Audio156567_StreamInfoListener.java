/*
 * Forwards stream metadata results to the host Audio156567. Ready metadata is shown through
 * showTrackInfo with the AudioItem, and some error codes record the failing URL in
 * lastBadStreamUrl.
 */
package com.meldetec.suaraburungkakatuaoffline;

final class Audio156567_StreamInfoListener implements OnlineMetadataTask.StreamInfoListener {
    final Audio156567 audio;
    final AudioItem audioItem;
    
    Audio156567_StreamInfoListener(final Audio156567 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onStreamInfoReady(final StreamMetadata streamMetadata) {
        // The metadata is passed on as received, with no null check here.
        this.audio.showTrackInfo(this.audioItem, streamMetadata);
    }
    
    @Override
    public final void onStreamInfoError(final String url, final int errorCode) {
        // Only error codes -3 and -1 store the URL in lastBadStreamUrl; all other codes are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                this.audio.lastBadStreamUrl = url;
                break;
            }
        }
    }
}
