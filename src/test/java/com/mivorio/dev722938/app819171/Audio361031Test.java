/*
 * Runs the ScreenJobs tests under Robolectric against Audio361031 with its playlist id and two row
 * strings.
 */
package com.mivorio.dev722938.app819171;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio361031Test extends ScreenJobs<Audio361031> {
    public Audio361031Test() {
        super(Audio361031.class, "Audio361031/playlist_5", "Tone A | A 440 Hz tone", "Tone C | C 523 Hz tone");
    }
}
