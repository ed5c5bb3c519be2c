/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; no track info
 * field or lookup reference is changed.
 */
package com.mivorio.dev378700.app443083;

import android.widget.Toast;

final class Audio56326ErrorRunnable implements Runnable {
    final Audio56316                 activity;

    Audio56326ErrorRunnable(Audio56316 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
