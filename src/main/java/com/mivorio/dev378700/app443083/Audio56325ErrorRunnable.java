package com.mivorio.dev378700.app443083;

import android.widget.Toast;

	/**
	 * Used when no track information could be obtained. In this case, the
	 * user is notified and nothing else is done.
	 */
	final class Audio56325ErrorRunnable implements Runnable
	{
		// Hold a reference to the Audio56325 instance which started this task
		private final Audio56325 audio;
		Audio56325ErrorRunnable(Audio56325 audio)
		{
			this.audio = audio;
		}
		
		@Override
		public final void run()
		{
			// Remove the progress dialog
			audio.removeDialog(3);
			// Only the progress dialog is removed; the track info fields and dialog are left as
			// they were.
			Toast.makeText(audio, R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG).show();
		}
	}
