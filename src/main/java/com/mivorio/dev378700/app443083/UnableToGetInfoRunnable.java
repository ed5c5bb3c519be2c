package com.mivorio.dev378700.app443083;

import android.widget.Toast;

/**
 * Tells the user that the track information could not be retrieved.
 */
final class UnableToGetInfoRunnable implements Runnable {
  final Audio56316 activity;

  UnableToGetInfoRunnable(Audio56316 ownerInstance) {
    super();
    activity = ownerInstance;
  }

  @Override
  public final void run() {
    // Dialog 3 is closed, and no metadata dialog is shown on this path.
    activity.removeDialog(3);
    Toast.makeText(activity,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
