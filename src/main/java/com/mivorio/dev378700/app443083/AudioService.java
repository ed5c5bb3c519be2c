package com.mivorio.dev378700.app443083;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist (issue 3 completes it).
 */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
