package com.mivorio.dev722938.app819171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;

import com.mivorio.dev722938.app819171.stubs.LocalAudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Audio361034's jobs, through the screen as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio361034Test extends ScreenTestBase<Audio361034> {
    public Audio361034Test() {
        super(Audio361034.class);
    }

    /** Starts the screen and waits for its playlist manager's list. */
    private void open() {
        start(new Intent(app, screen));
        waitFor(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() > 0);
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

    @Test
    public void showsTrackInfoOfAnAssetAndAStream() throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        Files.write(new File(site, "7.html").toPath(), "<body>12,1,40,100,9,128,Some song</body>".getBytes());
        LocalAudioHost host = new LocalAudioHost(site, 0, 0);
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
        saved.name = "Audio361034/playlist_7";
        new Playlist.PlaylistLoader(saved.expand(new String[]{"tones/tone_a.wav", host.url() + "/;"},
                new String[]{"Tone A", "Radio"}, new String[]{"A tone", "A stream"},
                new String[]{"ASSET", "STREAM"}).build()).save(app, "Audio361034_playlist.json");
        open();
        pickContextItem(0, "Track info");
        assertTrue(screenText().contains("title_text: Tone A\n"));
        // Robolectric prepares a managed dialog only when it creates it
        activity.removeDialog(2);
        pickContextItem(1, "Track info");
        waitFor(() -> activity.infoTask == null);
        assertTrue(screenText().contains("title_text: Radio\n\nSome song\n"));
        assertTrue(screenText().contains("Listeners: 12 (9 unique)\nPeak listeners: 40\n"));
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
        app.deleteFile("Audio361034_playlist.json");
        pickOption(R.id.refresh);
        waitFor(() -> app.getFileStreamPath("Audio361034_playlist.json").isFile());
        assertEquals("[* Tone A | A 440 Hz tone, Tone C | C 523 Hz tone]", rows().toString());
        assertFalse(MenuItemCompat.isActionViewExpanded(optionsMenu().findItem(R.id.refresh)));
    }
}
