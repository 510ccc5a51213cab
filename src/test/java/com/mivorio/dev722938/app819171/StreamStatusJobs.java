/*
 * Adds one rule to the shared screen tests for the stream-status screens. A stream whose status
 * page failed once is not queried again, even after the page appears. The test saves a one-stream
 * playlist pointing at a local host with no page, opens track info, writes the page, and opens
 * track info again.
 */
package com.mivorio.dev722938.app819171;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.mivorio.dev722938.app819171.stubs.LocalAudioHost;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * The jobs of the screens built from the Audio361034/Audio361035 template: those shared with the
 * Audio361031 template, and the rule their stream-status listener keeps.
 */
public abstract class StreamStatusJobs<A extends Activity> extends ScreenJobs<A> {
    /**
     * Kept here as well, since ScreenJobs holds its own copy privately.
     */
    private final String key;

    protected StreamStatusJobs(Class<A> screen, String key, String... tracks) {
        super(screen, key, tracks);
        this.key = key;
    }

    private String streamInfo() {
        // Robolectric prepares a managed dialog only when it creates it
        activity.removeDialog(2);
        pickContextItem(0, "Track info");
        // Waits until the progress dialog has been replaced by the info dialog.
        waitFor(() -> !(openDialog() instanceof ProgressDialog));
        return screenText();
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        LocalAudioHost host = new LocalAudioHost(site, 0, 0);
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(key, "Radio");
        new Playlist.PlaylistLoader(saved.expand(new String[]{host.url() + "/;"}, new String[]{"Radio"},
                new String[]{"A stream"}, new String[]{"STREAM"}).build()).save(app, screen.getSimpleName() + "_playlist.json");
        start(new Intent(app, screen));
        waitFor(() -> !rows().isEmpty());
        assertTrue(streamInfo().contains("title_text: Radio\n"));
        // The page is written only after the first query failed, so figures in the second info
        // dialog could only come from a new query.
        Files.write(new File(site, "7.html").toPath(), "<body>12,1,40,100,9,128,Some song</body>".getBytes());
        String info = streamInfo();
        assertTrue(info.contains("title_text: Radio\n") && !info.contains("Listeners"));
        // Not in a finally, so a failed assertion leaves this host running.
        host.stop();
    }
}
