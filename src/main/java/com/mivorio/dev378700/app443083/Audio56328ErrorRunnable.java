/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; track info
 * fields stay as they were.
 */
package com.mivorio.dev378700.app443083;

import android.widget.Toast;

final class Audio56328ErrorRunnable implements Runnable {

	final Audio56316 owner;

	Audio56328ErrorRunnable(final Audio56316 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
