/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * got.
 */
package com.mivorio.dev378700.app443083;

import android.widget.Toast;

final class Audio56327ErrorRunnable implements Runnable {
    final Audio56316 audio;

    Audio56327ErrorRunnable(Audio56316 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
