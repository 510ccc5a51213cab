package com.mivorio.dev722938.app819171;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio361038 runs the jobs of Audio361036, the same screen for its own playlist. */
@RunWith(RobolectricTestRunner.class)
public class Audio361038Test extends Audio361036Test {
    /**
     * Passes this screen's class, its playlist name and its setter; the parent test runs
     * everything else.
     */
    public Audio361038Test() {
        super(Audio361038.class, "Audio361038/playlist_10", Audio361038_PlaylistManager::setCurrentPlaylist,
                "* Tone A | A 440 Hz tone", "Tone C | C 523 Hz tone", "Tone E | E 659 Hz tone");
    }
}
