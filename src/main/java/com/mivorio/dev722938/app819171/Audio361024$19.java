package com.mivorio.dev722938.app819171;

import android.widget.Toast;

/**
 * Failure path: the dialog is closed and a message is shown instead.
 */
final class Audio361024$19 implements Runnable {
    final /* synthetic */ Audio361024 this$0;

    Audio361024$19 (final Audio361024 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
