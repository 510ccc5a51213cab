package com.mivorio.dev722938.app819171;

/**
 * Shows only the item's own title and description, with every looked-up field blank.
 */
final class Audio361024$18 implements Runnable {
    final /* synthetic */ Audio361024 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio361024$18 (final Audio361024 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoRequest();
        // The panel is refreshed right after the reset, before the new fields are set.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
