/*
 * Settings screen built from the podcast_prefs XML that keeps each list preference's summary
 * showing its selected entry. onResume sets the play-mode summary once and registers for changes,
 * and onPause unregisters, so summary updates arrive only while the screen is resumed. The static
 * getDefaultPlayMode reads the same DEFAULT_PLAY_MODE key that this screen edits.
 */
package com.mivorio.dev378700.app443083;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference defaultPlayModePref;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);
		
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarUtil.applyDefaults(bar, true, false);
			ActionBarUtil.setTitle(bar, getString(R.string.app_name));
			bar.setHomeButtonEnabled(false);
		}
		
		// The cast and the later calls in onResume rely on podcast_prefs declaring a
		// ListPreference under this key.
		defaultPlayModePref = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ActivityLifecycleTracker.onStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		defaultPlayModePref.setSummary(defaultPlayModePref.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			// Only list preferences get their summary refreshed, and changes to other kinds of
			// preference are ignored.
			pref.setSummary(((ListPreference)pref).getEntry());
		}
	}
	
	public static PlaybackMode getDefaultPlayMode(Context context) {
		// STREAM stays the result when no SharedPreferences is returned, and it is also the
		// default when the key was never saved.
		PlaybackMode playMode = PlaybackMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			// The stored string must be the exact name of a PlaybackMode constant, since
			// Enum.valueOf throws IllegalArgumentException for any other text.
			playMode = PlaybackMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
		}
		return playMode;
	}

}
