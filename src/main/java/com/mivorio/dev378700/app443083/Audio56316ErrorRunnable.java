package com.mivorio.dev378700.app443083;

import android.widget.Toast;

// Reports that the track information could not be loaded
final class Audio56316ErrorRunnable implements Runnable {

	final Audio56316 activity;

	Audio56316ErrorRunnable(Audio56316 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only dismisses the dialog and reports the failure; the track fields and showingTrackInfo
		// are left untouched.
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
