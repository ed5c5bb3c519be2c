/*
 * Failure path: removes dialog 3 and shows a long toast, leaving the track fields, trackInfoTask
 * and showingTrackInfo untouched.
 */
package com.mivorio.dev378700.app443083;

import android.widget.Toast;

final class Audio56314ErrorRunnable implements Runnable {
	final Audio56316 audio;

	Audio56314ErrorRunnable(Audio56316 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
