/*
 * Runs the StreamStatusJobs tests under Robolectric against Audio361034 with its playlist id and
 * two row strings.
 */
package com.mivorio.dev722938.app819171;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio361034Test extends StreamStatusJobs<Audio361034> {
    public Audio361034Test() {
        super(Audio361034.class, "Audio361034/playlist_7", "Tone A | A 440 Hz tone", "Tone C | C 523 Hz tone");
    }
}
