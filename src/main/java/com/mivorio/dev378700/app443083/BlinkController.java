package com.mivorio.dev378700.app443083;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread, every half second, from start() until stop().
 * The task flips a view's visibility, so the view blinks.
 */
public class BlinkController {
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;

	public BlinkController(final Runnable task) {
		blink = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL);
			}
		};
	}

	/**
	 * Starts blinking; a second start only restarts the beat.
	 */
	public void start() {
		handler.removeCallbacks(blink);
		handler.post(blink);
	}

	/**
	 * Stops blinking. The task is not run again, so the caller sets the view's final state itself.
	 */
	public void stop() {
		handler.removeCallbacks(blink);
	}
}
