/*
 * Runnable that removes dialog 3 from an Audio361034 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev722938.app819171;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio361034 audio;

	TrackInfoFailedRunnable(Audio361034 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
