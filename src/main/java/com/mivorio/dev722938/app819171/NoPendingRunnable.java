package com.mivorio.dev722938.app819171;

import android.widget.Toast;

final class NoPendingRunnable implements Runnable {
	final /* synthetic */ Audio361036 this$0;

	NoPendingRunnable(final Audio361036 audio361036) {
		this$0 = audio361036;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
