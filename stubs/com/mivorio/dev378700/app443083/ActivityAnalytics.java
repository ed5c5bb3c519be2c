package com.mivorio.dev378700.app443083;

import android.app.Activity;

/**
 * Stand-in for the analytics service that records a screen view when a screen is created.
 * Nothing is recorded or sent.
 */
public final class ActivityAnalytics {

	private ActivityAnalytics() {
	}

	public static void onCreate(Activity activity) {
	}
}
