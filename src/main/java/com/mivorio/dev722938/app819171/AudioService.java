package com.mivorio.dev722938.app819171;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Only the parts the playlist managers need; the service itself is written by its own issue.
 */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** Called by the playlist managers on their worker thread after a playlist was loaded. */
	static void onPlaylistLoaded(Playlist playlist) {
	}

	/** Called by the playlist managers on their worker thread after a playlist was expanded. */
	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
