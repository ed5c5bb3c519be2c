/*
 * Closes dialog 3 on the given Audio56316 and shows a long failure toast, leaving every info field
 * unchanged.
 */
package com.mivorio.dev378700.app443083;

import android.widget.Toast;

final class Audio56318ErrorRunnable
	implements Runnable
{
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio56318ErrorRunnable(Audio56316 audio)
	{
		super();
		activity = audio;
	}
	final Audio56316 activity;
}
