/*
 * Runs the PlayerScreenJobs tests under Robolectric against Audio361021 with its playlist id and
 * its manager's playlist setter.
 */
package com.mivorio.dev722938.app819171;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio361021Test extends PlayerScreenJobs<Audio361021> {
    public Audio361021Test() {
        super(Audio361021.class, "Audio361021/playlist_2", Audio361021_PlaylistManager::setCurrentPlaylist);
    }
}
