package com.mivorio.dev722938.app819171;

final class Audio361031$17
implements TrackInfoListener {
    final Audio361031 this$0;
    final AudioItem val$item;

    Audio361031$17(Audio361031 audio361031, AudioItem audioItem) {
        this.this$0 = audio361031;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is taken down before dialog 2 is filled in and shown.
        this.this$0.removeDialog(3);
        Audio361031.access$5300(this.this$0);
        Audio361031 audio361031 = this.this$0;
        audio361031.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are cleared so values from an earlier track
        // do not show.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            audio361031 = this.this$0;
            audio361031.trackInfoArtist = "";
            audio361031.trackInfoAlbum = "";
            audio361031.trackInfoYear = "";
        }
        audio361031 = this.this$0;
        // Shoutcast text is always cleared for this item.
        audio361031.trackInfoShoutcast = "";
        audio361031.trackInfoDescription = this.val$item.description;
        Audio361031.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio361031.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
