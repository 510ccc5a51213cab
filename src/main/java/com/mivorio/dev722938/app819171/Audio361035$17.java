package com.mivorio.dev722938.app819171;

final class Audio361035$17 implements TrackInfoListener
{
    final Audio361035 this$0;
    final AudioItem this$1$item;
    
    Audio361035$17(final Audio361035 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.this$1$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackTitle = this.this$1$item.title;
        // With no track info, the fields are reset to empty strings so values from an earlier
        // track do not show.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.this$1$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
