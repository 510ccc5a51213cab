package com.mivorio.dev722938.app819171;

final class Audio361031$18
implements Runnable {
    final Audio361031 this$0;
    final AudioItem val$item;

    Audio361031$18(Audio361031 audio361031, AudioItem audioItem) {
        this.this$0 = audio361031;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio361031.access$5300(this.this$0);
        Audio361031.access$5500(this.this$0);
        Audio361031 audio361031 = this.this$0;
        audio361031.trackInfoTitle = this.val$item.title;
        audio361031.trackInfoArtist = "";
        audio361031.trackInfoAlbum = "";
        audio361031.trackInfoYear = "";
        audio361031.trackInfoShoutcast = "";
        audio361031.trackInfoDescription = this.val$item.description;
        Audio361031.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
