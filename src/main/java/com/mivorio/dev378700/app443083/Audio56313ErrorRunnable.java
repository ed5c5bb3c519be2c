/*
 * Failure callback for Audio56313. It removes dialog 3 and shows a long toast, leaving every
 * track-info field unchanged.
 */
package com.mivorio.dev378700.app443083;

import android.widget.Toast;

final class Audio56313ErrorRunnable implements Runnable {

	Audio56313ErrorRunnable(final Audio56313 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio56313 activity;
}
