/*
 * Holds the tests shared by every screen built on one player template; each concrete subclass
 * passes its screen class, playlist key and shipped tracks. A track entry is "title |
 * description", and the screen marks the current row with "* ". Tests start the screen through
 * ScreenTestBase and drive it with its helpers, waiting for rows because the playlist loads
 * asynchronously. The screen loads the file named after its class, so tests that save a playlist
 * there before starting make the screen show that playlist instead of the shipped one.
 */
package com.mivorio.dev722938.app819171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;

import com.mivorio.dev722938.app819171.stubs.LocalAudioHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The jobs of a player screen built on the Audio361031/Audio361032 template, done on the screen as
 * Android starts it. The screen lists its playlist file, key and shipped tracks (title, description).
 */
public abstract class ScreenJobs<A extends Activity> extends ScreenTestBase<A> {
    /**
     * For example, "Audio361031_playlist.json" in the app's files directory.
     */
    private final String file;
    /**
     * Passed as the first argument of the expander when a test builds its own playlist for the
     * screen.
     */
    private final String key;
    /**
     * Order matters: index 0 is the row marked current on start, and index 1 is where next and
     * share land.
     */
    private final String[] tracks;

    protected ScreenJobs(Class<A> screen, String key, String... tracks) {
        super(screen);
        this.file = screen.getSimpleName() + "_playlist.json";
        this.key = key;
        this.tracks = tracks;
    }

    private void startScreen() {
        start(new Intent(app, screen));
        // Rows appear only after the playlist manager has delivered, so every test waits for the
        // first one.
        waitFor(() -> !rows().isEmpty());
    }

    @Test
    public void cacheRecordOfAGoneFileIsClearedWhenTheCacheConnects() throws Exception {
        assertEquals(CacheItem.CacheState.NONE, goneDownloadAfterCacheReconnects(new Intent(app, screen)));
    }

    @Test
    public void trackInfoComesAfterTurningWhileItLoads() {
        assertTrue(trackInfoAfterTurningWhileItLoads(new Intent(app, screen)).contains("Tone A"));
    }

    @Test
    public void listsPlaysPausesAndSkipsThroughTheService() {
        startScreen();
        assertEquals("* " + tracks[0], rows().get(0));
        assertEquals(tracks.length, rows().size());
        tapRow(0);
        assertTrue(audioService().isPlaying());
        // The title view shows only the part before " | ".
        assertEquals(title(0), text(R.id.track_title));
        click(R.id.pause);
        assertTrue(audioService().isPaused());
        click(R.id.next);
        assertEquals(title(1), audioService().getCurrentItem().title);
        // After next, the marker moves to row 1 and row 0 loses its "* ".
        assertEquals(Arrays.asList(tracks[0], "* " + tracks[1]), rows().subList(0, 2));
    }

    private String title(int row) {
        // The regex escapes the pipe; "Tone A | A 440 Hz tone" gives "Tone A".
        return tracks[row].split(" \\| ")[0];
    }

    @Test
    public void shuffleAndRepeatSurviveARestart() {
        startScreen();
        // One click on each indicator is enough, as the menu checks after the restart show: repeat
        // becomes single and shuffle becomes on.
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        restart();
        waitFor(() -> !rows().isEmpty());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() {
        // Host setup: every asset read gives the same file descriptor key, tagged here
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(null, 0, 0),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        startScreen();
        pickContextItem(0, "Track info");
        waitFor(() -> openDialog() != null && screenText().contains("Artist"));
        String shown = screenText();
        // Passing the screen text as the message prints what was shown if the check fails.
        assertTrue(shown, shown.contains("title_text: " + title(0)) && shown.contains("artist_text: The Tuners")
                && shown.contains("description_text: " + tracks[0].split(" \\| ")[1]));
    }

    @Test
    public void trackInfoShowsAStreamsFigures() throws Exception {
        File folder = Files.createTempDirectory("host").toFile();
        // Per the assertions below, the page's fields give 12 listeners, 9 unique, a 128 kbps
        // bitrate and the song title.
        Files.write(new File(folder, "7.html").toPath(),
                "<html><body>12,1,20,100,9,128,Night Song</body></html>".getBytes("UTF-8"));
        LocalAudioHost host = new LocalAudioHost(folder, 0, 0);
        try {
            // A saved playlist with one live stream, which the screen loads
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(key, "Radio");
            new Playlist.PlaylistLoader(expander.expand(new String[] {host.url() + "/live"},
                    new String[] {"Radio"}, new String[] {"Live radio"}, new String[] {"STREAM"}).build())
                    .save(app, file);
            startScreen();
            pickContextItem(0, "Track info");
            waitFor(() -> openDialog() != null && screenText().contains("Listeners"));
            String shown = screenText();
            assertTrue(shown, shown.contains("Night Song") && shown.contains("Online")
                    && shown.contains("Listeners: 12 (9 unique)") && shown.contains("Bitrate: 128 kbps"));
        } finally {
            // Stopping the host in finally frees its port and threads even when an assertion
            // fails.
            host.stop();
        }
    }

    @Test
    public void ringtoneAsksForSettingsAccessThenSetsTheSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op denied, the screen must explain and send the user to the
        // settings page before it can set a ringtone.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        startScreen();
        pickContextItem(0, "Set as ringtone");
        assertTrue(screenText().contains("permission to change system settings"));
        // button1 is the dialog's positive button.
        openDialog().findViewById(android.R.id.button1).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result comes back, so the screen's second attempt goes on
        // to start the ringtone service.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The -1 default makes a missing extra fail instead of matching by accident.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(title(0), set.<AudioItem>getParcelableExtra(X + "SetRingtoneService.AUDIO_ITEM").title);
    }

    @Test
    public void sharesTheTrack() {
        startScreen();
        pickContextItem(1, "Share");
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to " + title(1), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesTheListAgain() {
        startScreen();
        File saved = app.getFileStreamPath(file);
        // Deleting first means the wait below can only pass once refresh writes the file again;
        // assertTrue also shows the first start had saved it.
        assertTrue(saved.delete());
        pickOption(R.id.refresh);
        waitFor(saved::exists);
        // The refresh item's action view must have collapsed once the list was rebuilt.
        assertFalse(MenuItemCompat.isActionViewExpanded(optionsMenu().findItem(R.id.refresh)));
        assertEquals(tracks.length, rows().size());
    }
}
