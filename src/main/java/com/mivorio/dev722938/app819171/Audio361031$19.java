package com.mivorio.dev722938.app819171;

import android.widget.Toast;

final class Audio361031$19
implements Runnable {
    final Audio361031 this$0;

    Audio361031$19(Audio361031 audio361031) {
        this.this$0 = audio361031;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast instead of the track details dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
