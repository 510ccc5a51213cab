package com.mivorio.dev722938.app819171;

import android.widget.Toast;

/**
 * Runs when the track info lookup fails: it closes dialog 3 and shows a long toast.
 */
final class Audio361021$19 implements Runnable {
    final Audio361021 activity;

    Audio361021$19(Audio361021 audio361021)
    {
        super();
        activity = audio361021;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
