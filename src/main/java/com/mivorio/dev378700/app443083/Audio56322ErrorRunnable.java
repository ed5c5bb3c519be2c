/*
 * Failure path: closes dialog 3 and shows a long toast, leaving the info fields and
 * showingTrackInfo untouched and dialog 2 unshown.
 */
package com.mivorio.dev378700.app443083;

import android.widget.Toast;

final class Audio56322ErrorRunnable implements Runnable
{

  Audio56322ErrorRunnable(final Audio56316 activity)
  {
    audio = activity;
  }

  @Override
  public final void run()
  {
   audio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio56316 audio;
}
