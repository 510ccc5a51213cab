/*
 * Runnable that closes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev722938.app819171;

import android.widget.Toast;

final class NoPendingRunnable implements Runnable {
	final Audio361036 owner;

	NoPendingRunnable(final Audio361036 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
