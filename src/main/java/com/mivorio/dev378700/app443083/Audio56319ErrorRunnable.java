package com.mivorio.dev378700.app443083;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the info fields and showingTrackInfo are left unchanged.
 */
final class Audio56319ErrorRunnable implements Runnable {
	Audio56319ErrorRunnable(Audio56316 activity) {
		this.outer = activity;
	}
	
	final Audio56316 outer;
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
