package com.mivorio.dev722938.app819171;

import android.widget.Toast;

final class Audio361038$19
  implements Runnable
{
  final Audio361038 owner;

  Audio361038$19(Audio361038 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // The duration value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
