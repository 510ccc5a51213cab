/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev722938.app819171;

import android.widget.Toast;

final class Audio361038TrackInfoErrorRunnable
  implements Runnable
{
  final Audio361038 owner;

  Audio361038TrackInfoErrorRunnable(Audio361038 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
