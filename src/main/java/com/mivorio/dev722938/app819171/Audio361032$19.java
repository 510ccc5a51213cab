package com.mivorio.dev722938.app819171;

import android.widget.Toast;

final class Audio361032$19
    implements Runnable
{

    @Override
    public final void run()
    {
        // The toast duration 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio361032 owner;

    Audio361032$19(Audio361032 audio)
    {
        owner = audio;
    }
}
