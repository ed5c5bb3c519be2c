package com.mivorio.dev378700.app443083;

import android.widget.Toast;

final class Audio56312ErrorRunnable 
	implements Runnable
{
	final Audio56316 this$0;

	Audio56312ErrorRunnable(Audio56316 audioPlayer)
	{
		this$0 = audioPlayer;
	}

	/**
	 * Removes dialog 3 and tells the user that track info could not be fetched.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
