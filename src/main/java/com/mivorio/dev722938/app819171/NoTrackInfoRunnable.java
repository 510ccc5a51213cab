/*
 * Runs on the owner to dismiss dialog 3 and show a long toast saying the track info could not be
 * got.
 */
package com.mivorio.dev722938.app819171;

import android.widget.Toast;

final class NoTrackInfoRunnable
    implements Runnable
{

    final Audio361040 owner;

    NoTrackInfoRunnable(Audio361040 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
