/*
 * Runs two service scenarios against each screen's playlist IntentService, one parameter row per
 * screen. A row carries the screen label, the service class and the static setter and getter for
 * the playlist that service works on. Each test first registers a local broadcast receiver that
 * collects into `received`, then starts the service through Robolectric and polls the main looper
 * until the expected broadcasts arrive. The tests and the service share the playlist through the
 * setter and getter, so the test sets a shell before EXPAND and clears it before LOAD, which lets
 * the getter show what LOAD produced.
 */
package com.mivorio.dev722938.app819171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each playlist manager, started with the screens' intents: expand and save, load back, missing file. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Package prefix with its trailing dot; action and broadcast names add the screen label, while
	 * every screen's extras share the one EXTRA prefix.
	 */
	private static final String X = "com.mivorio.dev722938.app819171.";
	private static final String EXTRA = X + "PlaylistManager.extra.";

	/**
	 * The "{0}" pattern names each run after the screen label, so a failure reads as, for example,
	 * "Audio361016".
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Three services expose their playlist under other accessor names (Loaded, Shared), which
		// is why the accessors are passed in rather than called by one name.
		return Arrays.asList(new Object[][]{
				m(16, Audio361016_PlaylistManager.class, Audio361016_PlaylistManager::setCurrentPlaylist, Audio361016_PlaylistManager::getCurrentPlaylist),
				m(20, Audio361020_PlaylistManager.class, Audio361020_PlaylistManager::setCurrentPlaylist, Audio361020_PlaylistManager::getCurrentPlaylist),
				m(21, Audio361021_PlaylistManager.class, Audio361021_PlaylistManager::setCurrentPlaylist, Audio361021_PlaylistManager::getCurrentPlaylist),
				m(24, Audio361024_PlaylistManager.class, Audio361024_PlaylistManager::setLoadedPlaylist, Audio361024_PlaylistManager::getLoadedPlaylist),
				m(27, Audio361027_PlaylistManager.class, Audio361027_PlaylistManager::setSharedPlaylist, Audio361027_PlaylistManager::getSharedPlaylist),
				m(31, Audio361031_PlaylistManager.class, Audio361031_PlaylistManager::setCurrentPlaylist, Audio361031_PlaylistManager::getCurrentPlaylist),
				m(32, Audio361032_PlaylistManager.class, Audio361032_PlaylistManager::setCurrentPlaylist, Audio361032_PlaylistManager::getCurrentPlaylist),
				m(34, Audio361034_PlaylistManager.class, Audio361034_PlaylistManager::setCurrentPlaylist, Audio361034_PlaylistManager::getCurrentPlaylist),
				m(35, Audio361035_PlaylistManager.class, Audio361035_PlaylistManager::setCurrentPlaylist, Audio361035_PlaylistManager::getCurrentPlaylist),
				m(36, Audio361036_PlaylistManager.class, Audio361036_PlaylistManager::setCurrentPlaylist, Audio361036_PlaylistManager::getCurrentPlaylist),
				m(38, Audio361038_PlaylistManager.class, Audio361038_PlaylistManager::setCurrentPlaylist, Audio361038_PlaylistManager::getCurrentPlaylist),
				m(40, Audio361040_PlaylistManager.class, Audio361040_PlaylistManager::setSharedPlaylist, Audio361040_PlaylistManager::getSharedPlaylist),
				m(41, Audio361041_PlaylistManager.class, Audio361041_PlaylistManager::setCurrentPlaylist, Audio361041_PlaylistManager::getCurrentPlaylist),
		});
	}

	/**
	 * The label must equal the screen's resource and preferences prefix, since tests look up
	 * "<label>_track_files" and "<label>.PlaylistManager"; nn 16 gives "Audio361016".
	 */
	private static Object[] m(int nn, Class<? extends IntentService> cls, Consumer<Playlist> set, Supplier<Playlist> get) {
		return new Object[]{"Audio3610" + nn, cls, set, get};
	}

	private final String screen;
	private final Class<? extends IntentService> cls;
	private final Consumer<Playlist> setCurrent;
	private final Supplier<Playlist> getCurrent;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver on the main looper, and read by the test thread only after idling
	 * that looper.
	 */
	private final List<Intent> received = new ArrayList<>();

	public PlaylistManagerTest(String screen, Class<? extends IntentService> cls, Consumer<Playlist> set, Supplier<Playlist> get) {
		this.screen = screen;
		this.cls = cls;
		this.setCurrent = set;
		this.getCurrent = get;
	}

	@Test
	public void expandsSavesAndLoadsBack() throws Exception {
		// Registering before the service starts makes sure no early broadcast is missed.
		String prefix = listen();
		// Named after the screen, e.g. "Audio361016_playlist.json" in the app's files directory.
		String file = screen + "_playlist.json";

		// As the screens do: an empty shell with the playlist key is current, then EXPAND.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.name = screen + "/playlist_0";
		// The shell carries only the id; the check on PLAYLIST_ID below shows the service reports
		// the current playlist's name back.
		setCurrent.accept(shell.build());
		Intent expand = new Intent(prefix + "action.EXPAND", null, app, cls);
		for (String[] e : new String[][]{{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
				{"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}}) {
			// getIdentifier returns 0 when a screen ships no such array, so a missing resource
			// only shows up as a failure further on.
			expand.putExtra(EXTRA + e[0], app.getResources().getIdentifier(screen + "_track_" + e[1], "array", app.getPackageName()));
		}
		expand.putExtra(EXTRA + "FILENAME", file);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Two broadcasts are expected in this order: EXPANDED first, then SAVED after the file is
		// written.
		run(expand, 2);
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals(screen + "/playlist_0", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
		assertTrue(app.getFileStreamPath(file).isFile());
		// Mode 0 is MODE_PRIVATE; the manager records its last outcome under "STATUS" in a
		// per-screen preferences file.
		assertEquals("SAVED", app.getSharedPreferences(X + screen + ".PlaylistManager", 0).getString("STATUS", null));
		Playlist expanded = getCurrent.get();
		assertTrue(expanded.size() >= 2);
		assertEquals("tones/tone_a.wav", expanded.uriAt(0));

		// Clearing the shared playlist means a passing order check below can only come from the
		// file just saved.
		setCurrent.accept(null);
		received.clear();
		Intent load = new Intent(prefix + "action.LOAD", null, app, cls);
		load.putExtra(EXTRA + "FILENAME", file);
		run(load, 1);
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", received.get(0).getAction());
		// Order and one title are compared, so both the sequence and the per-item data must
		// survive the JSON round trip.
		assertTrue(getCurrent.get().hasSameOrder(expanded));
		assertEquals(expanded.getItem(1).title, getCurrent.get().getItem(1).title);

		received.clear();
		// putExtra replaces the earlier FILENAME, so the same LOAD intent now points at a file
		// that does not exist.
		load.putExtra(EXTRA + "FILENAME", "missing.json");
		run(load, 1);
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", received.get(0).getAction());
		assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	/** An expand handled after a cancel is reported once, as cancelled, and goes no further. */
	@Test
	public void expandAfterCancelEndsCancelled() throws Exception {
		// Listening must come first, because the single cancelled broadcast is counted.
		String prefix = listen();
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.name = screen + "/playlist_0";
		setCurrent.accept(shell.build());
		// The service is only created, not started, so nothing runs on its worker thread during
		// this test.
		IntentService service = Robolectric.buildService(cls).create().get();
		// CANCEL reaches the service only through onStartCommand; the EXPAND below is then run
		// directly by reflection on this thread, so it is handled after the cancel with no worker
		// timing involved.
		service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, cls), 0, 1);
		// getDeclaredMethod finds onHandleIntent only if cls declares it itself; otherwise it
		// throws NoSuchMethodException.
		Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, new Intent(prefix + "action.EXPAND", null, app, cls));
		// Idling delivers the broadcasts the service queued to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast means the cancelled expand neither reported EXPANDED nor went on
		// to save.
		assertEquals(1, received.size());
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(X + screen + ".PlaylistManager", 0).getString("STATUS", null));
	}

	/** Registers for the manager's broadcasts, as the screens do, and returns its action prefix. */
	private String listen() {
		String prefix = X + screen + ".PlaylistManager.";
		IntentFilter filter = new IntentFilter();
		// An intent's categories must all be in the filter, so adding the default category lets
		// broadcasts that carry it match; ones without categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// ERROR and NOT_LOADED are heard too, so a failing service still fills `received` and the
		// action checks fail with the wrong name instead of timing out.
		for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return prefix;
	}

	/** Starts the manager as Android does and waits for the worker thread's broadcasts. */
	private void run(Intent intent, int broadcasts) throws InterruptedException {
		// startCommand calls onStartCommand as Android would, which hands the intent to the
		// IntentService's worker thread.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		// Polls at most 500 times 10 ms, about five seconds; each idle delivers broadcasts that
		// the worker posted to the main looper.
		for (int i = 0; i < 500 && received.size() < broadcasts; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		controller.destroy();
		// The exact count also fails the test when extra broadcasts arrived within the wait.
		assertEquals(broadcasts, received.size());
	}
}
