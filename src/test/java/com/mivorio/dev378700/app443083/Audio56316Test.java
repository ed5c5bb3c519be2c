/*
 * Exercises the Audio56316 screen, which holds one bundled asset and one live stream, through its
 * controls, options menu, context menu and lifecycle. The helpers click, select and contextItem
 * each call host.run() after acting. shownText reads a view only from a dialog that is still
 * showing and gives null otherwise. The tests cover transport and seeking, repeat and shuffle with
 * the saved preference, sharing, and track info for both kinds of track. They also cover
 * cancelling a fetch, ringtone types, the app menu, and a rotation through controller.recreate().
 */
package com.mivorio.dev378700.app443083;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio56316 section screen (an asset track and a live stream), opened from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio56316Test {
	private Host host;
	/**
	 * Kept so that keepsItsStateAcrossARotation can recreate the activity.
	 */
	private ActivityController<Audio56316> controller;
	private Audio56316 screen;

	@Before
	public void open() throws Exception {
		host = new Host();
		controller = host.launch("Audio56316");
		screen = controller.get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	/**
	 * A new ActionBarSherlock menu, filled by the screen on each call; select() looks items up in
	 * it.
	 */
	private Menu menu() {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	private void select(int id) throws Exception {
		screen.onOptionsItemSelected(menu().findItem(id));
		host.run();
	}

	private void contextItem(int group, int row) throws Exception {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.run();
	}

	private String shownText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog exists or the latest one was dismissed, so a test can tell a showing
		// dialog from one that has closed.
		TextView view = (dialog == null || !dialog.isShowing()) ? null : (TextView) dialog.findViewById(id);
		return (view == null) ? null : view.getText().toString();
	}

	@Test
	public void opensListsItsTracksAndPlaysTheFirst() throws Exception {
		assertEquals(2, screen.getListView().getAdapter().getCount());
		assertTrue(host.player.isPlaying());
		assertEquals("Morning Tune", text(R.id.track_title));
		// TimeFormatter turns the asset's 2000 ms into 2 seconds, 0 minutes and 0 hours, so the
		// m:ss form reads 0:02.
		assertEquals("0:02", text(R.id.time_total));
	}

	@Test
	public void controlsPlayPauseStopMoveAndSeek() throws Exception {
		click(R.id.pause);
		assertTrue(host.player.isPaused());
		click(R.id.play);
		assertTrue(host.player.isPlaying());
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Simulates a user drag (fromUser true) to progress 1500; the player position must follow
		// the bar's progress as milliseconds.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		host.run();
		assertEquals(1500, host.player.getCurrentPosition());
		// next moves from the asset to the live stream, and prev moves back again.
		click(R.id.next);
		assertEquals("Loopback Radio", host.player.getCurrentItem().getTitle());
		click(R.id.prev);
		assertEquals("Morning Tune", host.player.getCurrentItem().getTitle());
		// Stop is reached through the options menu, not a button.
		select(R.id.stop);
		assertTrue(host.player.isStopped());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
		// Tapping the repeat indicator steps from the starting mode to ONE_TRACK; the menu then
		// sets ALL_TRACKS directly.
		click(R.id.indicator_repeat_box);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
		select(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
		click(R.id.indicator_shuffle_box);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
		select(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getShuffleMode());
		// The repeat mode is stored by its enum name under REPEAT_MODE in the AudioActivity
		// preferences file.
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", 0)
				.getString("REPEAT_MODE", null));
	}

	@Test
	public void sharesFromTheActionBarAndFromARow() throws Exception {
		// The action bar share item carries a ShareActionProvider, while the context menu share
		// (group 4) starts an ACTION_SEND activity for row 1.
		ShareActionProvider provider = (ShareActionProvider) menu().findItem(R.id.share).getActionProvider();
		assertNotNull(provider);
		contextItem(4, 1);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Loopback Radio"));
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(MediaServer.url("live")));
	}

	@Test
	public void trackInfoOfAnAssetAndOfTheLiveStream() throws Exception {
		AssetFileDescriptor asset = screen.getAssets().openFd("Audio56316/track1.mp3");
		// Metadata is keyed by the asset's start offset; only the artist is registered.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + asset.getStartOffset()),
				METADATA_KEY_ARTIST, "The Placeholders");
		contextItem(6, 0);
		assertTrue(host.await(() -> "The Placeholders".equals(screen.trackInfoArtist)));
		assertEquals("The Placeholders", shownText(R.id.artist_text));

		contextItem(6, 1);
		// The live stream's title arrives as one "artist - song" string, and the shoutcast lines
		// must be filled.
		assertTrue(host.await(() -> "The Placeholders - Endless Hum".equals(screen.trackInfoTitle)));
		assertTrue(screen.trackInfoShoutcast.length() > 0);
	}

	@Test
	public void cancellingTheSpinnerStopsTheFetchAndAFailureShowsNoInfo() throws Exception {
		// Background tasks are held in a paused executor, so the fetch can be cancelled before it
		// runs.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		RoboMenuItem info = new RoboMenuItem(1);
		info.setGroupId(6);
		screen.onContextItemSelected(info);
		// Cancelling the spinner must clear trackInfoTask at once. When the held task later runs,
		// no title may be stored, since a cancelled TrackInfoLoader never calls its listener.
		ShadowDialog.getLatestDialog().cancel();
		host.run();
		assertNull(screen.trackInfoTask);
		background.runAll();
		host.run();
		assertNull(screen.trackInfoTitle);

		// an asset without tags: the spinner closes and no info dialog opens
		contextItem(6, 0);
		// runAll lets the held asset read finish; with no tags the result is null, so no info
		// dialog shows.
		background.runAll();
		host.run();
		assertNull(screen.trackInfoTask);
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void setsAnAssetAsRingtoneNotificationAndAlarmButNotTheLiveStream() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Groups 1, 2 and 3 set the asset row as ringtone, notification sound and alarm.
		contextItem(1, 0);
		contextItem(2, 0);
		contextItem(3, 0);
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			// Each type is set in the background, so the test waits for each default URI in turn.
			assertTrue(host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null));
		}
		// The live stream row is refused with a toast naming the ringtone type.
		contextItem(1, 1);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appMenuOpensPreferencesTheStoreAndTheTerms() throws Exception {
		select(R.id.preferences);
		// preferences opens PodcastPreferences, store_link starts an ACTION_VIEW intent, and
		// terms_privacy shows an alert holding the terms text.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		select(R.id.store_link);
		assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
		select(R.id.terms_privacy);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(screen.getString(R.string.terms_privacy_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		select(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// The refresh item is absent here; Audio56325's podcast screen has one.
		assertNull(menu().findItem(R.id.refresh));
	}

	@Test
	public void keepsItsStateAcrossARotation() throws Exception {
		click(R.id.next);
		// recreate() destroys and rebuilds the activity as a rotation does; the new instance must
		// show the stream picked before and keep playing.
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals("Loopback Radio", text(R.id.track_title));
		assertTrue(host.player.isPlaying());
		assertEquals(2, screen.getListView().getAdapter().getCount());
	}
}
