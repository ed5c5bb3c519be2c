/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got; every track
 * field and flag is left unchanged.
 */
package com.mivorio.dev378700.app443083;

import android.widget.Toast;

final class Audio56315ErrorRunnable implements Runnable {
    final Audio56316 audio;

    Audio56315ErrorRunnable(Audio56316 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismiss the progress dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
