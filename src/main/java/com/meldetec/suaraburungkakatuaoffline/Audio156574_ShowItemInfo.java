package com.meldetec.suaraburungkakatuaoffline;

final class Audio156574_ShowItemInfo
implements Runnable {
    final Audio156574 this$0;
    final AudioItem val$item;

    Audio156574_ShowItemInfo(Audio156574 audio156574, AudioItem audioItem) {
        this.this$0 = audio156574;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This path shows only the item's title and description. Here prepareTrackInfo runs before
        // the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
