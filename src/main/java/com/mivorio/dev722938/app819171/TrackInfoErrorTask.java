/*
 * Closes dialog 3 and shows a long toast on the owning activity saying that the track info could
 * not be read.
 */
package com.mivorio.dev722938.app819171;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	TrackInfoErrorTask(Audio361020 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio361020 owner;
}
