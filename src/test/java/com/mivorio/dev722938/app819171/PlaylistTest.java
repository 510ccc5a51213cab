/*
 * Exercises the Playlist model directly, and the Audio361016 manager's age check on load. Each
 * navigation test builds a three-track playlist from the Audio361016 resource arrays with a chosen
 * repeat mode and walks it with advance, previous and setCurrentIndex. The last test saves a
 * playlist, back-dates its timestamp in the JSON and polls the manager's stored status until it
 * reads STALE.
 */
package com.mivorio.dev722938.app819171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Every test relies on these two preconditions: three tracks, starting at index 0.
	 */
	private Playlist playlist(Playlist.RepeatMode repeat) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.repeatMode = repeat;
		Playlist pl = expander.fromResources(app, R.array.Audio361016_track_files, R.array.Audio361016_track_titles,
				R.array.Audio361016_track_descriptions, R.array.Audio361016_track_types).build();
		assertEquals(3, pl.size());
		assertEquals(0, pl.getCurrentIndex());
		return pl;
	}

	@Test
	public void repeatOffStopsAtTheEnds() {
		Playlist pl = playlist(Playlist.RepeatMode.OFF);
		// Starting at index 0, COMPLETED moves to 1 and MANUAL to 2. At the last track COMPLETED
		// returns false and the index stays at 2. previous at index 0 also stays at 0.
		assertTrue(pl.advance(Playlist.AdvanceReason.COMPLETED));
		assertTrue(pl.advance(Playlist.AdvanceReason.MANUAL));
		assertFalse(pl.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, pl.getCurrentIndex());
		pl.setCurrentIndex(0);
		pl.previous();
		assertEquals(0, pl.getCurrentIndex());
	}

	@Test
	public void repeatOneReplaysOnlyAFinishedTrack() {
		// With ONE_TRACK, a COMPLETED track replays index 0, but a MANUAL skip still moves on to
		// index 1.
		Playlist pl = playlist(Playlist.RepeatMode.ONE_TRACK);
		assertTrue(pl.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, pl.getCurrentIndex());
		assertTrue(pl.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, pl.getCurrentIndex());
	}

	@Test
	public void repeatAllWrapsBothWays() {
		// With ALL_TRACKS, previous from index 0 wraps to 2, and COMPLETED from 2 wraps back to 0.
		Playlist pl = playlist(Playlist.RepeatMode.ALL_TRACKS);
		pl.previous();
		assertEquals(2, pl.getCurrentIndex());
		assertTrue(pl.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, pl.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndReshufflesOnWrap() {
		Playlist pl = playlist(Playlist.RepeatMode.ALL_TRACKS);
		Playlist sequential = playlist(Playlist.RepeatMode.OFF);
		pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		pl.setCurrentIndex(1);
		AudioItem current = pl.getCurrentItem();
		pl.shuffle();
		// assertSame checks that the very same item object stays current after shuffling, not just
		// an equal one.
		assertSame(current, pl.getCurrentItem());
		// The comparison is against an unshuffled copy built from the same resources.
		assertTrue(pl.isSamePlaylist(sequential));
		pl.setCurrentIndex(2);
		assertTrue(pl.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, pl.getCurrentIndex());
		assertTrue(pl.isSamePlaylist(sequential));
	}

	@Test
	public void loadRejectsAPlaylistOlderThanMaxAge() throws Exception {
		new Playlist.PlaylistLoader(playlist(Playlist.RepeatMode.OFF)).save(app, "old.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("old.json").toPath()), "UTF-8"));
		// 86 400 001 ms is one millisecond older than the 86 400 000 ms (one day) passed as
		// MAX_AGE_MILLISECS below, so the file is just over the limit.
		json.put("timestamp", System.currentTimeMillis() - 86400001L);
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("old.json"))) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		Intent load = new Intent("com.mivorio.dev722938.app819171.Audio361016.PlaylistManager.action.LOAD", null, app, Audio361016_PlaylistManager.class);
		load.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.FILENAME", "old.json");
		load.putExtra("com.mivorio.dev722938.app819171.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		Robolectric.buildService(Audio361016_PlaylistManager.class, load).create().startCommand(0, 1);
		PlaylistStatus status = null;
		// The manager runs on its worker thread, so its stored status is polled for up to about
		// five seconds.
		for (int i = 0; i < 500 && status != PlaylistStatus.STALE; i++) {
			Thread.sleep(10);
			status = Audio361016_PlaylistManager.readStatus(app);
		}
		assertEquals(PlaylistStatus.STALE, status);
	}
}
