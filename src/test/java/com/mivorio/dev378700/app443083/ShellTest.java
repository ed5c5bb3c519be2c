/*
 * Checks PodcastPreferences' play mode list and ActionBarUtil.handleOptionsItem. select() inflates
 * a menu resource into a fresh MenuBuilder on a bare SherlockActivity and passes one item to
 * handleOptionsItem, returning whether that item was handled. Started activities are read back
 * from the activity's shadow. The store link test first runs with no app for the market scheme,
 * expecting the web address. It then registers a fake activity with a market filter and expects
 * the market URI.
 */
package com.mivorio.dev378700.app443083;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The preferences screen and the app-wide options items that ActionBarUtil handles. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/** A screen with the app-wide options menu, as the section screens have it. */
	public static class MenuScreen extends SherlockActivity {
	}

	/**
	 * setup() creates, starts and resumes the screen before any menu is inflated into it.
	 */
	private final MenuScreen screen = Robolectric.buildActivity(MenuScreen.class).setup().get();

	/**
	 * Each call builds a new menu, so items from one menu resource never leak into the next.
	 */
	private boolean select(int menuRes, int itemId) {
		Menu menu = new MenuBuilder(screen);
		screen.getSupportMenuInflater().inflate(menuRes, menu);
		return ActionBarUtil.handleOptionsItem(screen, menu.findItem(itemId));
	}

	@Test
	public void choosingAPlayModeStoresIt() {
		PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference mode = (ListPreference) prefs.findPreference("DEFAULT_PLAY_MODE");
		// With nothing stored, the list shows "Stream" and getDefaultPlayMode falls back to
		// STREAM.
		assertEquals("Stream", mode.getSummary());
		assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(prefs));

		// Open the play mode's list and choose its second entry; the list posts its own dismiss to a
		// view that Robolectric never lays out, so it is closed here.
		prefs.getListView().performItemClick(null, 0, 0);
		// The item click opened the play mode's list dialog, and this fetches it.
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Index 1 is the second entry, which must store the value "DOWNLOAD".
		shadowOf(list).clickOnItem(1);
		list.dismiss();
		// Idling the main looper runs the posted work, so the stored value and the summary are
		// current when checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(prefs).getString("DEFAULT_PLAY_MODE", null));
		assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));
		assertEquals("Download", mode.getSummary());
	}

	@Test
	public void storeLinkOpensTheStoreAppOrElseTheWeb() {
		assertTrue(select(R.menu.default_options_menu, R.id.store_link));
		assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev378700.app443083",
				shadowOf(screen).getNextStartedActivity().getDataString());

		// A made-up activity is given an ACTION_VIEW filter with the default category and the
		// market scheme, so a market intent now resolves to it and the link switches from the web
		// address.
		ComponentName store = new ComponentName("store.app", "store.app.Details");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(screen.getPackageManager()).addIntentFilterForActivity(store, filter);
		assertTrue(select(R.menu.default_options_menu, R.id.store_link));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.mivorio.dev378700.app443083", intent.getDataString());
	}

	@Test
	public void otherItemsAreLeftToTheScreen() {
		// A list-screen item is not one of the app-wide ones, so it is reported unhandled and no
		// activity starts.
		assertFalse(select(R.menu.audio_list_options_menu, R.id.shuffle_mode_on));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
