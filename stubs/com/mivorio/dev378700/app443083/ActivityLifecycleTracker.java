package com.mivorio.dev378700.app443083;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner's lifecycle hooks (the banner is placed in the screen's content
 * layout and follows the screen's lifecycle). No banner exists here: every hook does nothing.
 */
public final class ActivityLifecycleTracker {

	private ActivityLifecycleTracker() {
	}

	public static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onRestart() {
	}

	public static void onResume(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}
}
