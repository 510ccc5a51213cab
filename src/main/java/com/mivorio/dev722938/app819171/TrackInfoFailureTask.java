/*
 * Used when track info cannot be fetched: it removes the owner's dialog 3 and shows a long toast
 * with the unable_to_get_track_info message.
 */
package com.mivorio.dev722938.app819171;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

    /** The owner. */
    final Audio361041 owner;

    TrackInfoFailureTask(Audio361041 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
