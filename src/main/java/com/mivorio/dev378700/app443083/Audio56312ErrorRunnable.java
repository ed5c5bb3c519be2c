/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got; every track
 * field stays as it was.
 */
package com.mivorio.dev378700.app443083;

import android.widget.Toast;

final class Audio56312ErrorRunnable 
	implements Runnable
{
	final Audio56316 activity;

	Audio56312ErrorRunnable(Audio56316 audioPlayer)
	{
		activity = audioPlayer;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
