package com.mivorio.dev378700.app443083;

import android.widget.Toast;

/**
 * Runnable for dismissing the fetching meta-data dialog and displaying a toast describing the failed lookup.
 */
final class Audio56323ErrorRunnable implements Runnable {

	private final Audio56316 activity;

	Audio56323ErrorRunnable(Audio56316 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Neither the pending item nor showingTrackInfo is touched, so earlier metadata fields stay as
		// they were.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
