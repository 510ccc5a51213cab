/*
 * Runs the same player-screen jobs against each screen subclass: showing and playing rows,
 * transport controls, shuffle and repeat, track-info dialogs, ringtone, share and refresh. A
 * subclass passes the screen class, its playlist id and a consumer that installs a playlist in
 * that screen's manager, and may override startIntent. Helpers such as start, tapRow, rows,
 * settle, waitFor and X are inherited. After a manager playlist is installed, a PLAYLIST_LOADED
 * broadcast named after the screen class makes the screen take it up.
 */
package com.mivorio.dev722938.app819171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev722938.app819171.stubs.LocalAudioHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * The jobs of a player screen built on the Audio361016/Audio361021 template, done on the screen as
 * Android starts it. The screen ships the three tones; its manager's playlist is handed over as after a load.
 */
public abstract class PlayerScreenJobs<A extends Activity> extends ScreenTestBase<A> {
    /**
     * Name given to playlists built by managerLoads.
     */
    private final String playlistId;
    private final Consumer<Playlist> managerPlaylist;

    protected PlayerScreenJobs(Class<A> screen, String playlistId, Consumer<Playlist> managerPlaylist) {
        super(screen);
        this.playlistId = playlistId;
        this.managerPlaylist = managerPlaylist;
    }

    /** The intent Android starts the screen with. */
    protected Intent startIntent() {
        return new Intent(app, screen);
    }

    private A start() {
        return start(startIntent());
    }

    /**
     * Samples whether the current time is shown, lets 500 ms pass, and reports a change. The tests
     * expect steady display while playing and blinking while paused.
     */
    private boolean timeBlinks() {
        boolean before = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shown(R.id.time_current) != before;
    }

    @Test
    public void cacheRecordOfAGoneFileIsClearedWhenTheCacheConnects() throws Exception {
        assertEquals(CacheItem.CacheState.NONE, goneDownloadAfterCacheReconnects(startIntent()));
    }

    @Test
    public void trackInfoComesAfterTurningWhileItLoads() {
        assertTrue(trackInfoAfterTurningWhileItLoads(startIntent()).contains("Tone A"));
    }

    @Test
    public void showsShippedTracksAndPlaysTappedRow() {
        start();
        // Each row reads "title | description", with "*" on the current track. Row 0 is marked
        // before anything plays, while the title view still says "No track".
        assertEquals(Arrays.asList("* Tone A | A 440 Hz tone", "Tone C | C 523 Hz tone", "Tone E | E 659 Hz tone"), rows());
        assertEquals("No track", text(R.id.track_title));

        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, audioService().getPlaybackState());
        assertEquals("Tone C", text(R.id.track_title));
        // While playing, the play button is hidden and pause is shown.
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("* Tone C | C 523 Hz tone", rows().get(1));
    }

    @Test
    public void pauseNextPreviousSeekAndStop() {
        start();
        tapRow(0);
        assertFalse(timeBlinks());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService().getPlaybackState());
        assertTrue(shown(R.id.play));
        // The time blinks while paused
        assertTrue(timeBlinks());

        click(R.id.next);
        assertEquals("Tone C", audioService().getCurrentItem().title);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", audioService().getCurrentItem().title);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the listener as a user drag to 12000 ms, which the time view shows as "0:12".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        settle();
        assertEquals("0:12", text(R.id.time_current));
        pickOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService().getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatSwitchByButtonAndMenuAndSurviveRestart() {
        start();
        // One tap each turns shuffle on and moves repeat to ONE_TRACK.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService().getRepeatMode());

        // Both choices must come back after the screen is recreated, in the options menu and in
        // the service's playlist.
        restart();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService().getPlaylist().shuffleMode);

        pickOption(R.id.shuffle_mode_off);
        pickOption(R.id.repeat_mode_all);
        restart();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService().getRepeatMode());
    }

    private String infoDialog(int row) {
        pickContextItem(row, "Track info");
        // The dialog's fields fill in after it opens, so the wait continues until the title field
        // exists.
        waitFor(() -> openDialog() != null && openDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = openDialog();
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            // Only visible fields are joined, each followed by ';', so hidden fields such as album
            // leave no gap.
            if (view.isShown()) {
                text.append(view.getText()).append(';');
            }
        }
        return text.toString();
    }

    /** The screen's manager hands it a playlist of these tracks, as after a load. */
    private void managerLoads(String uri, String title, String description, String type) {
        // Builds a one-track playlist under the screen's playlist id and hands it to the manager.
        Playlist.PlaylistExpander be = new Playlist.PlaylistExpander(app);
        be.name = playlistId;
        managerPlaylist.accept(be.expand(new String[]{uri}, new String[]{title},
                new String[]{description}, new String[]{type}).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(X + screen.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        settle();
    }

    @Test
    public void trackInfoShowsAssetTags() throws Exception {
        // Host setup: the tags the device's metadata reader finds in the first shipped track
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("tones/tone_a.wav");
        DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        start();
        // Expected fields: title, the added artist and year, then the description; album and
        // stream fields stay hidden.
        assertEquals("Tone A;Tone Maker;2024;A 440 Hz tone;", infoDialog(0));
    }

    @Test
    public void trackInfoShowsStreamServerFigures() throws Exception {
        File folder = Files.createTempDirectory("stream").toFile();
        // As the expected text shows, 5 is listeners, 1 is shown as Online, 9 is peak, 100 is max,
        // 3 is unique listeners, 128 is the bitrate in kbps, and the last field is the song.
        Files.write(new File(folder, "7.html").toPath(),
                "<html><body>5,1,9,100,3,128,Test Song</body></html>".getBytes("UTF-8"));
        LocalAudioHost host = new LocalAudioHost(folder, 0, 0);
        start();
        managerLoads(host.url() + "/stream", "Radio", "Live", "STREAM");
        String nl = System.getProperty("line.separator");
        // The title field holds the name, a blank line, then the server's song and figures, one
        // per line.
        assertEquals("Radio" + nl + nl + "Test Song;Online" + nl + "Listeners: 5 (3 unique)" + nl + "Peak listeners: 9"
                + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps;Live;", infoDialog(0));
        host.stop();
    }

    @Test
    public void trackInfoOfMissingAssetShowsTitleAndDescription() {
        start();
        // For an asset that is not shipped, only the title and description are shown.
        managerLoads("missing.wav", "Missing", "Not shipped", "ASSET");
        assertEquals("Missing;Not shipped;", infoDialog(0));
    }

    @Test
    public void ringtoneIsSetWithPermissionAndAskedForWithout() {
        // The media store answers inserts with id 3, the id checked at the end.
        mediaStoreKeepsSounds(3);
        start();
        pickContextItem(2, "Set as ringtone");
        // Without the permission, the screen asks for write access to storage and sets no
        // ringtone.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // The user grants it
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered to the activity as Android would deliver it. The ringtone is then
        // set off the main thread, hence the wait.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals(3, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void shareSendsNowPlayingText() {
        start();
        tapRow(2);
        // Share sends the playing track's title as "Listening to " plus that title.
        pickOption(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone E", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsPlaylistAndHidesSpinner() {
        start();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // While the refresh runs, its menu item shows an expanded action view; settling lets it
        // finish and collapse.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        settle();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(3, rows().size());
        // The manager keeps its STATUS in shared preferences named after the screen class plus
        // ".PlaylistManager".
        assertEquals("SAVED", app.getSharedPreferences(X + screen.getSimpleName() + ".PlaylistManager", 0).getString("STATUS", null));
    }
}
