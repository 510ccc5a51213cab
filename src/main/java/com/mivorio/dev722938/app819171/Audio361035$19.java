package com.mivorio.dev722938.app819171;

import android.widget.Toast;

final class Audio361035$19 implements Runnable
{
    final Audio361035 this$0;
    
    Audio361035$19(final Audio361035 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The value 1 is the duration passed to makeText.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
