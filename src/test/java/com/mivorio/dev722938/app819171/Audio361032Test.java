/*
 * Runs the ScreenJobs tests under Robolectric against Audio361032 with its playlist id and three
 * row strings, one per tone.
 */
package com.mivorio.dev722938.app819171;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio361032Test extends ScreenJobs<Audio361032> {
    public Audio361032Test() {
        super(Audio361032.class, "Audio361032/playlist_6", "Tone A | A 440 Hz tone", "Tone C | C 523 Hz tone",
                "Tone E | E 659 Hz tone");
    }
}
