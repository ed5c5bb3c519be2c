/*
 * Closes dialog 3 and shows a long failure toast; gettingTrackInfo, trackInfoTask and all info
 * fields keep their earlier values.
 */
package com.mivorio.dev378700.app443083;

import android.widget.Toast;

final class Audio56321ErrorRunnable implements Runnable {
    final Audio56316 audio;

    Audio56321ErrorRunnable(Audio56316 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
