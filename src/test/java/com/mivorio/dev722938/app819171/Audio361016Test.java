/*
 * Runs the PlayerScreenJobs tests under Robolectric against Audio361016, handing them its playlist
 * id and its manager's playlist setter.
 */
package com.mivorio.dev722938.app819171;

import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio361016Test extends PlayerScreenJobs<Audio361016> {
    public Audio361016Test() {
        super(Audio361016.class, "Audio361016/playlist_0", Audio361016_PlaylistManager::setCurrentPlaylist);
    }

    /**
     * This screen starts from the launcher intent.
     */
    @Override
    protected Intent startIntent() {
        return launcherIntent();
    }
}
