package com.mivorio.dev722938.app819171;

final class Audio361035$18 implements Runnable
{
    final Audio361035 this$0;
    final AudioItem this$1$item;
    
    Audio361035$18(final Audio361035 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.this$1$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, unlike $17, and
        // refreshTrackInfoViews fills in the values afterwards.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackTitle = this.this$1$item.title;
        // Only the item's own title and description are shown; the other fields are blanked.
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.this$1$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
