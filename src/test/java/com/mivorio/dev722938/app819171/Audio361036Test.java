/*
 * Drives a track-list player screen under Robolectric through playback, shuffle and repeat, track
 * info, ringtone, share and refresh, checking the service state, views, dialogs and saved status.
 * The protected constructor takes the screen class, its playlist id, its manager's playlist setter
 * and the rows its shipped arrays should give, so a subclass runs every test against another
 * screen. Each test starts the screen itself.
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
import android.widget.TextView;

import com.mivorio.dev722938.app819171.stubs.LocalAudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** The jobs of Audio361036; Audio361038, the same screen for another playlist, runs them too. */
@RunWith(RobolectricTestRunner.class)
public class Audio361036Test extends ScreenTestBase<Activity> {
    /**
     * Simple class name of the screen, such as Audio361036; the title check, the manager's
     * broadcast action and its preferences name are built from it.
     */
    private final String name;
    /**
     * Name given to the playlist the track-info test builds for the manager.
     */
    private final String playlistId;
    /**
     * Hands a playlist to the screen's manager, so a test can swap in rows of its own.
     */
    private final Consumer<Playlist> managerPlaylist;
    /**
     * Row texts the shipped arrays should give, in order; compared whole with rows().
     */
    private final List<String> shippedRows;

    public Audio361036Test() {
        this(Audio361036.class, "Audio361036/playlist_9", Audio361036_PlaylistManager::setCurrentPlaylist,
                "* Tone A | A 440 Hz tone", "Tone C | C 523 Hz tone");
    }

    /**
     * For subclasses with another screen; the cast is unchecked because the base class is typed on
     * Activity.
     */
    @SuppressWarnings("unchecked")
    protected Audio361036Test(Class<? extends Activity> screen, String playlistId,
            Consumer<Playlist> managerPlaylist, String... shippedRows) {
        super((Class<Activity>) screen);
        this.name = screen.getSimpleName();
        this.playlistId = playlistId;
        this.managerPlaylist = managerPlaylist;
        this.shippedRows = Arrays.asList(shippedRows);
    }

    private void start() {
        start(new Intent(app, screen));
    }

    @Test
    public void cacheRecordOfAGoneFileIsClearedWhenTheCacheConnects() throws Exception {
        assertEquals(CacheItem.CacheState.NONE, goneDownloadAfterCacheReconnects(new Intent(app, screen)));
    }

    @Test
    public void trackInfoComesAfterTurningWhileItLoads() {
        assertTrue(trackInfoAfterTurningWhileItLoads(new Intent(app, screen)).contains("Tone A"));
    }

    // A screen left running would still take the next test's broadcasts
    @Test
    public void showsItsTracksAndPlaysTappedRow() {
        // Tapping row 1 plays the second track, Tone C, and swaps play for pause; the title check
        // turns Audio361036 into Audio 361036.
        start();
        assertEquals(shippedRows, rows());
        assertEquals(name.replace("Audio", "Audio "), String.valueOf(activity.getTitle()));
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, audioService().getPlaybackState());
        assertEquals("Tone C", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void pauseNextPreviousAndStop() {
        start();
        tapRow(0);
        // While playing, the elapsed time stays shown through every check of timeBlinks.
        assertFalse(timeBlinks());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService().getPlaybackState());
        assertTrue(shown(R.id.play));
        assertTrue(timeBlinks());
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", audioService().getCurrentItem().title);
        pickOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService().getPlaybackState());
    }

    // The elapsed time blinks only while paused
    private boolean timeBlinks() {
        // Four steps of 250 ms idle the main looper for one second in all; one hidden sighting
        // counts as blinking.
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            hidden |= !shown(R.id.time_current);
        }
        return hidden;
    }

    @Test
    public void shuffleAndRepeatSurviveRestart() {
        start();
        // The first click turns shuffle on, as the toast confirms; two clicks on the repeat
        // indicator reach ALL_TRACKS.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService().getRepeatMode());
        restart();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        pickOption(R.id.shuffle_mode_off);
        pickOption(R.id.repeat_mode_single);
        restart();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService().getRepeatMode());
    }

    private String infoDialog(int row) {
        // Waits past the progress dialog until the one holding title_text is open.
        pickContextItem(row, "Track info");
        waitFor(() -> openDialog() != null && openDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = openDialog();
        StringBuilder text = new StringBuilder();
        // Only visible fields are read, each followed by ';', so a hidden artist or shoutcast
        // field drops out; album and year are never read.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.isShown()) {
                text.append(view.getText()).append(';');
            }
        }
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it (Android on every show)
        activity.removeDialog(2);
        return text.toString();
    }

    @Test
    public void trackInfoForAssetStreamAndMissingAsset() throws Exception {
        // Host setup: the tags the device's metadata reader finds in the first shipped track
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform keys a data source by descriptor offset, so the artist added for this
        // asset is what the screen's reader finds when it opens the same asset.
        AssetFileDescriptor afd = app.getAssets().openFd("tones/tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        afd.close();
        start();
        assertEquals("Tone A;Tone Maker;A 440 Hz tone;", infoDialog(0));

        // A live stream on the local host, and an asset that was not shipped, as the manager loads them
        File folder = Files.createTempDirectory("stream").toFile();
        // The expected text below places 5 as current listeners, 3 as unique, 9 as peak, 100 as
        // max, 128 as bitrate and Test Song as the song title.
        Files.write(new File(folder, "7.html").toPath(), "5,1,9,100,3,128,Test Song".getBytes("UTF-8"));
        LocalAudioHost host = new LocalAudioHost(folder, 0, 0);
        Playlist.PlaylistExpander be = new Playlist.PlaylistExpander(app);
        be.name = playlistId;
        // Row 0 becomes a live stream served by the local host and row 1 an asset that isn't in
        // the assets folder.
        managerPlaylist.accept(be.expand(new String[]{host.url() + "/stream", "missing.wav"},
                new String[]{"Radio", "Missing"}, new String[]{"Live", "Not shipped"}, new String[]{"STREAM", "ASSET"}).build());
        // The loaded broadcast makes the running screen list the manager's new playlist instead of
        // the shipped one.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(X + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        settle();
        String nl = System.getProperty("line.separator");
        // The song title follows the track title after a blank line, the figures fill the
        // shoutcast field, and Live is the description.
        assertEquals("Radio" + nl + nl + "Test Song;Online" + nl + "Listeners: 5 (3 unique)" + nl + "Peak listeners: 9"
                + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps;Live;", infoDialog(0));
        host.stop();
        // The missing asset can't be opened, so only its title and description show.
        assertEquals("Missing;Not shipped;", infoDialog(1));
    }

    @Test
    public void ringtoneAsksForPermissionThenIsSet() {
        // The 4 given here comes back as the id at the end of the ringtone uri.
        mediaStoreKeepsSounds(4);
        start();
        pickContextItem(1, "Set as ringtone");
        // Picking the item first requests write-storage permission and sets no ringtone until it
        // is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals(4, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void shareSendsNowPlayingText() {
        start();
        tapRow(1);
        pickOption(R.id.share);
        assertEquals("Listening to Tone C", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The context menu shares its own row, Tone A, while Tone C still plays.
        pickContextItem(0, "Share");
        assertEquals("Listening to Tone A", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsPlaylistAndHidesSpinner() {
        start();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // While the refresh runs its action view stays expanded as a spinner; after settle() it
        // collapses.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        settle();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(shippedRows, rows());
        assertEquals("SAVED", app.getSharedPreferences(X + name + ".PlaylistManager", 0).getString("STATUS", null));
    }
}
