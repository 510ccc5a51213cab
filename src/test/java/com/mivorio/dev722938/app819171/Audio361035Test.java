/*
 * Runs the StreamStatusJobs tests under Robolectric against Audio361035 with its playlist id and
 * three row strings, one per tone.
 */
package com.mivorio.dev722938.app819171;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio361035Test extends StreamStatusJobs<Audio361035> {
    public Audio361035Test() {
        super(Audio361035.class, "Audio361035/playlist_8", "Tone A | A 440 Hz tone", "Tone C | C 523 Hz tone", "Tone E | E 659 Hz tone");
    }
}
