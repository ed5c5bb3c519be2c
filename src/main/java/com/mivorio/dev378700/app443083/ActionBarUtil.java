package com.mivorio.dev378700.app443083;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up shared by the section screens and the preferences screen, and the handling of
 * the app-wide items of default_options_menu.
 */
public final class ActionBarUtil {

	private ActionBarUtil() {
	}

	/**
	 * Finds the logo a kind of screen (e.g. "list") shows in its action bar: the application's
	 * logo, or null when it has none, so the bar keeps the app icon.
	 */
	public static final class LogoResolver {
		public Drawable getLogo(Context context, String screen) {
			ApplicationInfo info = context.getApplicationInfo();
			if ((info == null) || (info.logo == 0)) {
				return null;
			}
			return context.getResources().getDrawable(info.logo);
		}
	}

	/**
	 * Sets up a top-level screen's bar: home-as-up as given, and the logo when there is one.
	 */
	public static void setLogo(ActionBar bar, boolean homeAsUp, Drawable logo) {
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		if (logo != null) {
			bar.setLogo(logo);
			bar.setDisplayUseLogoEnabled(true);
		}
	}

	/**
	 * The theme of the screens' action bar: the resource id of its background colour. Never -1,
	 * which the screens use for "not resolved yet".
	 */
	public static int getThemeId(Context context) {
		return R.color.action_bar_background;
	}

	/**
	 * Paints the bar in the theme's colour (onCreate).
	 */
	public static void applyTheme(Context context, ActionBar bar, int themeId) {
		bar.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(themeId)));
	}

	/**
	 * Paints the bar again (onStart); there may be no bar yet.
	 */
	public static void applyTheme(ActionBar bar, int themeId) {
		if (bar != null) {
			applyTheme(bar.getThemedContext(), bar, themeId);
		}
	}

	/**
	 * The app's name, used where a share text has no track to name.
	 */
	public static String getAppName(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	public static void applyDefaults(ActionBar bar, boolean showTitle, boolean homeAsUp) {
		bar.setDisplayShowTitleEnabled(showTitle);
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void setTitle(ActionBar bar, CharSequence title) {
		bar.setTitle(title);
	}

	/**
	 * Handles the items of default_options_menu: preferences, the store link, terms and privacy
	 * (dialog 0, built by DialogFactory). Returns false for any other item.
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences:
				activity.startActivity(new Intent(activity, PodcastPreferences.class));
				return true;
			case R.id.store_link:
				new Market44145().runIntent(activity);
				return true;
			case R.id.terms_privacy:
				activity.showDialog(0);
				return true;
			default:
				return false;
		}
	}
}
