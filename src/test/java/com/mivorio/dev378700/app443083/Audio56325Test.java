/*
 * Checks the Audio56325 screen, whose single podcast entry is expanded by
 * Audio56325_PlaylistManager into two episodes. The manager reports its progress as broadcasts
 * that share a fixed action prefix. sent() looks these up among the application's broadcast
 * intents. Tests clear that list first when they need to see only later broadcasts. The setup
 * waits until two rows are listed and playback has begun, so every test starts from the expanded
 * playlist.
 */
package com.mivorio.dev378700.app443083;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Audio56325 section screen: a podcast feed that its manager expands into episodes. */
@RunWith(RobolectricTestRunner.class)
public class Audio56325Test {
	private Host host;
	private ActivityController<Audio56325> controller;
	private Audio56325 screen;

	@Before
	public void open() throws Exception {
		host = new Host();
		controller = host.launch("Audio56325");
		screen = controller.get();
		assertTrue(host.await(() -> rows() == 2 && host.player.isPlaying()));
	}

	private int rows() {
		// A null adapter, before the feed is expanded, counts as zero rows.
		return screen.getListAdapter() == null ? 0 : screen.getListAdapter().getCount();
	}

	/** Whether the manager has sent this broadcast since the broadcasts were last cleared. */
	private boolean sent(String broadcast) {
		return shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(i -> i.getAction().equals("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast." + broadcast));
	}

	@Test
	public void opensListsTheEpisodesAndPlaysOne() throws Exception {
		assertEquals("Episode 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(MediaServer.url("episode1.mp3"), host.player.getCurrentItem().getUrl());
	}

	@Test
	public void firstLaunchHasTheManagerExpandTheFeedAndSaveIt() throws Exception {
		// A first launch finds no saved playlist, so the manager expands the feed and then saves
		// it.
		assertTrue(sent("PLAYLIST_NOT_LOADED"));
		assertTrue(sent("PLAYLIST_EXPANDED"));
		assertTrue(host.await(() -> Audio56325_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));
		// Reloads the saved JSON file directly, proving that the episodes were written rather than
		// the feed entry.
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(screen, "Audio56325_playlist.json");
		assertEquals("Episode 2", saved.getPlaylist(screen).getItem(1).getTitle());
	}

	@Test
	public void refreshItemExpandsTheFeedAgainWhilePlaying() throws Exception {
		// Kept to check that refreshing swaps in a new Playlist object.
		Playlist before = Audio56325_PlaylistManager.getCurrentPlaylist();
		shadowOf(host.app).clearBroadcastIntents();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertTrue(host.await(() -> sent("PLAYLIST_EXPANDED")));
		host.run();
		Playlist after = Audio56325_PlaylistManager.getCurrentPlaylist();
		assertNotSame(before, after);
		// The player must switch to the new playlist while still playing and listing two rows.
		assertSame(after, host.player.getPlaylist());
		assertEquals(2, rows());
		assertTrue(host.player.isPlaying());
	}

	@Test
	public void savedPlaylistIsReloadedOnRotationAndOnTheNextLaunch() throws Exception {
		// Waits for the save first, so the rotation below reloads a saved playlist.
		assertTrue(host.await(() -> Audio56325_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));
		shadowOf(host.app).clearBroadcastIntents();
		controller.recreate();
		screen = controller.get();
		assertTrue(host.await(() -> sent("PLAYLIST_LOADED") && rows() == 2));
		assertTrue(host.player.isPlaying());

		// A full teardown followed by a new launch: the saved playlist is loaded, and the feed is
		// not expanded again.
		controller.pause().stop().destroy();
		host.run();
		shadowOf(host.app).clearBroadcastIntents();
		controller = host.launch("Audio56325");
		screen = controller.get();
		assertTrue(host.await(() -> sent("PLAYLIST_LOADED") && rows() == 2));
		assertFalse(sent("PLAYLIST_EXPANDED"));
	}
}
