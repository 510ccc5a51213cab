package com.mivorio.dev722938.app819171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;

import com.mivorio.dev722938.app819171.stubs.LocalAudioHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The jobs of the player screens built from one template (Audio361034, Audio361035), each through
 * the screen as Android starts it. A subclass names the screen and its playlist key.
 */
public abstract class PlayerScreenJobs<A extends Activity> extends ScreenTestBase<A> {
    private final String playlistKey;

    protected PlayerScreenJobs(Class<A> screen, String playlistKey) {
        super(screen);
        this.playlistKey = playlistKey;
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    /** Starts the screen and waits for its playlist manager's list. */
    private void open() {
        start(new Intent(app, screen));
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    @Test
    public void playsARowPausesAndSkips() {
        open();
        tapRow(0);
        assertTrue(audioService().isPlaying());
        click(R.id.pause);
        assertTrue(audioService().isPaused());
        click(R.id.next);
        assertEquals("Tone C", audioService().getCurrentItem().title);
        assertTrue(screenText().contains("track_title: Tone C\n"));
    }

    @Test
    public void shuffleAndRepeatSurviveARestart() {
        open();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        restart();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    /** Saves the screen's playlist as a tone and a live stream at the site's host, as its manager does. */
    private LocalAudioHost saveToneAndStream(File site) throws Exception {
        LocalAudioHost host = new LocalAudioHost(site, 0, 0);
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
        saved.name = playlistKey;
        new Playlist.PlaylistLoader(saved.expand(new String[]{"tones/tone_a.wav", host.url() + "/;"},
                new String[]{"Tone A", "Radio"}, new String[]{"A tone", "A stream"},
                new String[]{"ASSET", "STREAM"}).build()).save(app, screen.getSimpleName() + "_playlist.json");
        return host;
    }

    private String streamInfo() {
        // Robolectric prepares a managed dialog only when it creates it
        activity.removeDialog(2);
        pickContextItem(1, "Track info");
        waitFor(() -> !(openDialog() instanceof ProgressDialog));
        return screenText();
    }

    @Test
    public void showsTrackInfoOfAnAssetAndAStream() throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        Files.write(new File(site, "7.html").toPath(), "<body>12,1,40,100,9,128,Some song</body>".getBytes());
        LocalAudioHost host = saveToneAndStream(site);
        // Host setup: the tag the device's metadata reader finds in the shipped tone
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("tones/tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        afd.close();
        open();
        pickContextItem(0, "Track info");
        assertTrue(screenText().contains("title_text: Tone A\nartist_heading: Artist\nartist_text: Tone Maker\n"));
        String info = streamInfo();
        assertTrue(info.contains("title_text: Radio\n\nSome song\n"));
        assertTrue(info.contains("Listeners: 12 (9 unique)\nPeak listeners: 40\n"));
        host.stop();
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        LocalAudioHost host = saveToneAndStream(site);
        open();
        assertTrue(streamInfo().contains("title_text: Radio\n"));
        Files.write(new File(site, "7.html").toPath(), "<body>12,1,40,100,9,128,Some song</body>".getBytes());
        String info = streamInfo();
        assertTrue(info.contains("title_text: Radio\n") && !info.contains("Listeners"));
        host.stop();
    }

    @Test
    public void setsARingtoneWithAndWithoutPermission() {
        // Host setup: the device's shared storage is there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_c.wav");
        pickContextItem(1, "Set as ringtone");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertFalse(copy.exists());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickContextItem(1, "Set as ringtone");
        waitFor(copy::isFile);
        assertTrue(copy.isFile());
    }

    @Test
    public void sharesATrack() {
        open();
        pickContextItem(1, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Tone C", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRebuildsTheListThroughItsManager() {
        open();
        String file = screen.getSimpleName() + "_playlist.json";
        List<String> rows = rows();
        app.deleteFile(file);
        pickOption(R.id.refresh);
        waitFor(() -> app.getFileStreamPath(file).isFile());
        assertEquals(rows, rows());
        assertFalse(MenuItemCompat.isActionViewExpanded(optionsMenu().findItem(R.id.refresh)));
    }
}
