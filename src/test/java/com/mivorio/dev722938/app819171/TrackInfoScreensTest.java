/*
 * Runs two tests against each of five screens that list their playlist and show track info. The
 * first test checks the stored status: on a first start the screen expands and saves its shipped
 * tracks (SAVED), and after a restart it loads them back from the file (FRESH). The second saves a
 * three-item playlist before the start: a tagged asset, a stream on a local host, and an asset
 * that is not shipped. It then reads each item's info dialog, stops the host and reads the stream
 * again.
 */
package com.mivorio.dev722938.app819171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.mivorio.dev722938.app819171.stubs.LocalAudioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/** The screens that list their playlist and show track info: Audio361020, 024, 027, 040, 041. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreensTest extends ScreenTestBase<Activity> {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio361020.class}, {Audio361024.class}, {Audio361027.class},
                {Audio361040.class}, {Audio361041.class}});
    }

    @SuppressWarnings("unchecked")
    public TrackInfoScreensTest(Class<? extends Activity> screen) {
        super((Class<Activity>) screen);
    }

    @Test
    public void listsTracksExpandedAndSavedThenLoadedBack() {
        // Name of the preferences file where the screen's manager stores its status.
        String status = X + screen.getSimpleName() + ".PlaylistManager";
        start(new Intent(app, screen));
        waitFor(() -> !rows().isEmpty());
        assertEquals("* Tone A | A 440 Hz tone", rows().get(0));
        // The row count must equal the number of shipped files, e.g. "Audio361020_track_files".
        assertEquals(app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.getSimpleName() + "_track_files", "array", app.getPackageName())).length, rows().size());
        assertEquals("SAVED", app.getSharedPreferences(status, 0).getString("STATUS", null));

        restart();
        waitFor(() -> !rows().isEmpty());
        assertEquals("* Tone A | A 440 Hz tone", rows().get(0));
        // FRESH after the restart shows the list came from the saved file rather than a new
        // expansion.
        assertEquals("FRESH", app.getSharedPreferences(status, 0).getString("STATUS", null));
    }

    @Test
    public void trackInfoOfAssetStreamUnreachableStreamMissingAssetAndNoItem() throws Exception {
        File pages = Files.createTempDirectory("status").toFile();
        // Per the assertion below, the fields give 12 listeners, 40 peak, 100 max, 9 unique, 128
        // kbps and the song "Song B".
        Files.write(new File(pages, "7.html").toPath(), "<body>12,1,40,100,9,128,Song B</body>".getBytes("UTF-8"));
        LocalAudioHost host = new LocalAudioHost(pages, 0, 0);
        // The manager is not consulted here, so any key and name will do; only the saved file
        // matters.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander("saved", "saved");
        saved.expand(new String[]{"tones/tone_a.wav", host.url() + "/live", "tones/gone.wav"},
                new String[]{"Tone A", "Radio", "Gone"}, new String[]{"A 440 Hz tone", "Live", "Not shipped"},
                new String[]{"ASSET", "STREAM", "ASSET"});
        new Playlist.PlaylistLoader(saved.build()).save(app, screen.getSimpleName() + "_playlist.json");
        // The tags Robolectric's retriever reads from the asset's bytes
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset;
        try (AssetFileDescriptor afd = app.getAssets().openFd("tones/tone_a.wav")) {
            // The key is built from the real asset's start offset, so it equals what the transform
            // produces when the screen opens the same asset.
            asset = "asset@" + afd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        start(new Intent(app, screen));
        // Three rows show that the screen loaded the saved file rather than its shipped tracks.
        waitFor(() -> rows().size() == 3);

        assertTrue(trackInfo(0).matches("(?s).*title_text: Tone A.*Tuner.*Tones.*"));
        assertTrue(trackInfo(1).matches("(?s).*Radio\n\nSong B.*Online\nListeners: 12 \\(9 unique\\)\n"
                + "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps.*"));
        String missing = trackInfo(2);
        // The missing asset still shows its title, but none of the tone's tags.
        assertTrue(missing, missing.contains("title_text: Gone") && !missing.contains("Tuner"));
        host.stop();
        // A stream whose server is gone shows the track without figures
        String unreachable = trackInfo(1);
        // With the host stopped, the same stream shows its title but no figures.
        assertTrue(unreachable, unreachable.contains("title_text: Radio\n") && !unreachable.contains("Online"));

        // Robolectric's removeDialog leaves the dialog showing, so only the toast is checked
        activity.showDialog(3);
        settle();
        // The toast text is the only sign checked for this dialog.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    /** Picks Track info on a row and returns the info dialog's text. */
    private String trackInfo(int row) {
        pickContextItem(row, "Track info");
        waitFor(() -> openDialog() != null && !(openDialog() instanceof ProgressDialog));
        String text = screenText();
        // Dismissing lets the next call wait for a freshly opened dialog.
        openDialog().dismiss();
        // Cuts off the screen text before the dialog, so matches see only the dialog part.
        return text.substring(text.indexOf("dialog:"));
    }
}
