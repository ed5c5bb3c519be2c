package com.mivorio.dev378700.app443083;

import android.widget.Toast;

/*
 * Show an error message when track info (metadata) could not be loaded
 */
final class Audio56317ErrorRunnable implements Runnable {
    final Audio56316 activity;

    Audio56317ErrorRunnable(Audio56316 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 like the other info callbacks, then shows a long toast instead of
        // dialog 2.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
