package com.mivorio.dev722938.app819171;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and its repeat and shuffle modes. Shuffling
 * changes the item order itself, so advancing always walks the list in its present order.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum CreationMode { AUTOMATIC }
	/** MANUAL: the user asked for the next track; COMPLETED: the current track finished playing. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	private static final Random random = new Random();

	public String id;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String genre;
	public String artwork;
	public String link;
	/** Asset folder the asset track uris are relative to; null or "" for the assets root. */
	public String folder;
	public String albumArtDefault;
	public String albumArtOptions;
	public boolean autoPlay;
	public boolean continuous;
	public int playlistTitleColor;
	public int playlistDescriptionColor;
	/** Tracks to put before the expanded ones (files, titles, descriptions, track types). */
	public String[] files, titles, descriptions, trackTypes;

	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Saved and restored by name alongside the modes.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	protected final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current track. setCurrentIndex does no range check, so getCurrentItem returns
	 * null for any out-of-range index.
	 */
	private int currentIndex = -1;

	/** Called before a sync compares playlists; playlists carry all they are compared by. */
	public static void prepare() {
	}

	/**
	 * A playlist is expandable when its resources hold a track list (files and types of the same,
	 * non-zero length) that a playlist manager can expand and keep in a file.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		try {
			Resources res = context.getResources();
			int count = res.getStringArray(filesArrayRes).length;
			// A missing array throws NotFoundException, which counts as not expandable. For
			// example, 3 files and 3 types give true, while 3 files and 2 types give false.
			return count > 0 && res.getStringArray(typesArrayRes).length == count;
		} catch (Resources.NotFoundException ex) {
			return false;
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** Uri of the track at index, which is also its cache key; null for an invalid index. */
	public String uriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Not range-checked: -1 or an index past the end leaves no current item.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// Never true while currentIndex is -1 or past the end.
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Index of this very item object, -1 if absent. */
	public int indexOf(AudioItem item) {
		// Compares by identity, not equals, so two items with the same uri are told apart.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match. Items with a null uri never match, and a null uri finds
			// nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** Same files, in any order. */
	public boolean isSamePlaylist(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		// Both lists are fresh copies, so sorting them leaves the items in place.
		List<String> mine = uris(), theirs = other.uris();
		Collections.sort(mine);
		Collections.sort(theirs);
		// Duplicates count: two copies of a uri do not match one copy plus another uri.
		return mine.equals(theirs);
	}

	/** Same files in the same order. */
	public boolean hasSameOrder(Playlist other) {
		return other != null && uris().equals(other.uris());
	}

	private List<String> uris() {
		List<String> result = new ArrayList<>();
		for (AudioItem item : items) {
			// A null uri becomes the text "null" and compares that way.
			result.add(String.valueOf(item.uri));
		}
		return result;
	}

	/** Puts the items in a random order; the current track stays current. */
	public void shuffle() {
		// The current item is kept by object, and indexOf finds it again by identity even among
		// equal uris.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		if (current != null) {
			currentIndex = indexOf(current);
		}
	}

	/**
	 * Moves to the next track. A finished track is played again under ONE_TRACK; past the last
	 * track the list starts over under ALL_TRACKS (in a new order when shuffling) and otherwise
	 * stays where it is.
	 *
	 * @return true if there is a track to play at the (new) current index
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only after completion. A manual skip moves on as under OFF.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
			return true;
		}
		// From -1 this moves to 0.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		// On the last track without ALL_TRACKS, the index stays on that track and false is
		// returned.
		if (repeatMode != RepeatMode.ALL_TRACKS) {
			return false;
		}
		// The reshuffle comes before the reset, so the new round starts at the first track of the
		// new order. For example, with 3 items at index 2, the index becomes 0. The index that
		// shuffle restores is overwritten.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
		currentIndex = 0;
		return true;
	}

	/**
	 * Moves to the previous track; before the first track it goes to the last one under
	 * ALL_TRACKS and otherwise stays on the first.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// Under ALL_TRACKS, -1 or 0 moves to the last track; otherwise the index becomes 0. A
		// non-empty list always gives true.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			currentIndex = 0;
		}
		return true;
	}

	/**
	 * Copies everything except items, currentIndex, playerState and the file arrays. build sets
	 * items and index itself, and playerState keeps its default.
	 */
	private void copyInfo(Playlist to) {
		to.id = id;
		to.title = title;
		to.description = description;
		to.artist = artist;
		to.album = album;
		to.genre = genre;
		to.artwork = artwork;
		to.link = link;
		to.folder = folder;
		to.albumArtDefault = albumArtDefault;
		to.albumArtOptions = albumArtOptions;
		to.autoPlay = autoPlay;
		to.continuous = continuous;
		to.playlistTitleColor = playlistTitleColor;
		to.playlistDescriptionColor = playlistDescriptionColor;
		to.repeatMode = repeatMode;
		to.shuffleMode = shuffleMode;
	}

	/**
	 * Builds a playlist, either from the four track resource arrays (fromResources) or, in the
	 * playlist managers, from the arrays read for an existing playlist (expand). It runs on the
	 * managers' worker threads and can be cancelled from another thread.
	 */
	public static class PlaylistExpander extends Playlist {
		/** Key of the playlist, becomes its id. */
		public String name;
		public CreationMode creationMode = CreationMode.AUTOMATIC;
		public String className;

		/**
		 * Volatile so that cancel() from another thread is seen by the add loop. started is never
		 * reset, so isPending stays false after the first expand.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		/**
		 * The context is not kept.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			// The id is kept as name, and build() makes it the playlist id.
			this.name = id;
			this.title = title;
		}

		/**
		 * The four arrays are matched by index. A titles, descriptions or types array shorter than
		 * files throws ArrayIndexOutOfBoundsException.
		 */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/** Adds one track per file, the type names being AudioItem.TrackType constants. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				// Tracks set on the fields come first, then the ones passed in.
				if (this.files != null) {
					add(this.files, this.titles, this.descriptions, this.trackTypes);
				}
				add(files, titles, descriptions, types);
			} finally {
				running = false;
			}
			return this;
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel stops between tracks, and the tracks added so far stay.
			for (int i = 0; i < files.length && !cancelled; i++) {
				// A type name that is not a TrackType constant throws IllegalArgumentException.
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			((Playlist) this).copyInfo(playlist);
			playlist.id = name;
			// The built playlist holds the same AudioItem objects.
			playlist.items.addAll(items);
			// Starts at the first track, or -1 when empty. A later shuffle keeps that track
			// current but moves its position.
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Reads (open, then toPlaylist) or writes (save) a playlist file in the app's files folder,
	 * as JSON. timestamp is the time the file was saved, for the managers' age check.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop the loader. */
		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * A loader cancelled before it starts does nothing. Otherwise it may run again after DONE
		 * or FAILED.
		 */
		private boolean start() {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private void finish(boolean ok) {
			// CANCELLED is never overwritten, so a cancel during a run sticks.
			if (state != LoaderState.CANCELLED) {
				state = ok ? LoaderState.DONE : LoaderState.FAILED;
			}
		}

		/** Reads the file; a missing file throws FileNotFoundException. */
		public void open(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			boolean ok = false;
			// The file lives in the app's private files folder.
			try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A cancel ends the read early. What was read is still parsed, and a parse failure
				// is thrown as IOException.
				for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp fails to open.
				timestamp = json.getLong("timestamp");
				ok = true;
			} catch (JSONException ex) {
				throw new IOException(ex);
			} finally {
				// Runs on exceptions too, so a throw leaves FAILED unless the loader was
				// cancelled.
				finish(ok);
			}
		}

		public Playlist toPlaylist(Context context) throws IOException {
			// Null until open has parsed a file.
			if (json == null) {
				return null;
			}
			try {
				Playlist pl = new Playlist();
				// Android's put with a null value removes the key, so fields saved as null are
				// absent from the file. The null default restores them as null.
				pl.id = json.optString("id", null);
				pl.title = json.optString("title", null);
				pl.description = json.optString("description", null);
				pl.artist = json.optString("artist", null);
				pl.album = json.optString("album", null);
				pl.genre = json.optString("genre", null);
				pl.artwork = json.optString("artwork", null);
				pl.link = json.optString("link", null);
				pl.folder = json.optString("folder", null);
				pl.albumArtDefault = json.optString("albumArtDefault", null);
				pl.albumArtOptions = json.optString("albumArtOptions", null);
				pl.autoPlay = json.optBoolean("autoPlay");
				pl.continuous = json.optBoolean("continuous");
				pl.playlistTitleColor = json.optInt("playlistTitleColor");
				pl.playlistDescriptionColor = json.optInt("playlistDescriptionColor");
				// Modes and player state are required and must be constant names. A bad name
				// surfaces as IOException.
				pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				pl.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				pl.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					// uri and source are required. Text fields without a value come back as empty
					// strings, not null.
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
							t.optString("description"), AudioItem.TrackType.valueOf(t.getString("source")));
					item.artist = t.optString("artist");
					item.album = t.optString("album");
					item.year = t.optString("year");
					pl.items.add(item);
				}
				// Taken as saved, with no range check against the items.
				pl.currentIndex = json.getInt("currentIndex");
				return pl;
			} catch (JSONException | IllegalArgumentException ex) {
				throw new IOException(ex);
			}
		}

		public void save(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			boolean ok = false;
			try {
				// Needs the playlist given to the constructor.
				Playlist pl = playlist;
				JSONObject out = new JSONObject();
				// Save time in milliseconds, which open reads back as timestamp.
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", pl.id);
				out.put("title", pl.title);
				out.put("description", pl.description);
				out.put("artist", pl.artist);
				out.put("album", pl.album);
				out.put("genre", pl.genre);
				out.put("artwork", pl.artwork);
				out.put("link", pl.link);
				out.put("folder", pl.folder);
				out.put("albumArtDefault", pl.albumArtDefault);
				out.put("albumArtOptions", pl.albumArtOptions);
				out.put("autoPlay", pl.autoPlay);
				out.put("continuous", pl.continuous);
				out.put("playlistTitleColor", pl.playlistTitleColor);
				out.put("playlistDescriptionColor", pl.playlistDescriptionColor);
				out.put("repeatMode", pl.repeatMode.name());
				out.put("shuffleMode", pl.shuffleMode.name());
				out.put("playerState", pl.playerState.name());
				out.put("currentIndex", pl.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : pl.items) {
					JSONObject t = new JSONObject();
					t.put("uri", item.uri);
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("artist", item.artist);
					t.put("album", item.album);
					t.put("year", item.year);
					// Saved by name, since toPlaylist reads it back with TrackType.valueOf.
					t.put("source", item.source.name());
					tracks.put(t);
				}
				out.put("items", tracks);
				// The JSON is fully built before the file is opened, so a JSON error leaves the
				// old file intact. The write itself overwrites the file in place.
				try (FileOutputStream file = new FileOutputStream(context.getFileStreamPath(filename))) {
					file.write(out.toString().getBytes("UTF-8"));
				}
				ok = true;
			} catch (JSONException ex) {
				throw new IOException(ex);
			} finally {
				finish(ok);
			}
		}
	}
}
