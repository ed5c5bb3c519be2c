package com.mivorio.dev378700.app443083;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links for Market44145: the store app's URI when an app handles it, else the web
 * address.
 */
public final class ExternalLinkLauncher {

	/** The application context kept from the last call that passed one. */
	private static Context appContext;

	private ExternalLinkLauncher() {
	}

	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * "details?id=P" becomes "android?p=P"; any other link gives "".
	 */
	public static String toAmazonAppId(String link) {
		if ((link != null) && link.startsWith("details?id=")) {
			return "android?p=" + link.substring("details?id=".length());
		}
		return "";
	}

	/**
	 * Whether a store app handling market: links is installed. No Context is passed, so this asks
	 * the PackageManager of the context kept from an earlier call; without one it answers false.
	 */
	public static boolean hasMarketApp() {
		Context context = appContext;
		return (context != null) && handles(context, "market://details");
	}

	/**
	 * The store app URI for the link, or "" when no installed app handles it.
	 */
	public static String resolveMarketPackage(Context context, String link) {
		keep(context);
		String uri = "market://" + link;
		return handles(context, uri) ? uri : "";
	}

	public static void openLink(Context context, String appUri, String fallbackWebUrl) {
		keep(context);
		String uri = handles(context, appUri) ? appUri : fallbackWebUrl;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}

	private static boolean handles(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
	}

	private static void keep(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
	}
}
