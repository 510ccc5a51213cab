package com.mivorio.dev722938.app819171;

/**
 * Shows track info for one item once it has loaded.
 */
final class Audio361024$17 implements AssetLoadCallback {
    final /* synthetic */ Audio361024 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio361024$17 (final Audio361024 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoadComplete (final AudioItem trackInfo, final LoadResult result, final Exception err) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoRequest();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        // The panel is refreshed after the views are filled and showingTrackInfo is set.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
