/*
 * Tests the per-section playlist manager services' LOAD, SAVE, EXPAND and CANCEL jobs by starting
 * each with an action intent and waiting for its broadcast answer. action builds a section's
 * action and broadcast names, manager loads a section's service class by name, start creates a new
 * controller and delivers one intent, and await idles the main looper and scans the recorded
 * broadcasts. Most tests use section 56325 and the current playlist its manager class holds
 * statically; the cancel test and the tests whose names start with every loop over all SECTIONS.
 * Files written with PlaylistLoader.save give LOAD its input, and tests that expand fetch their
 * feed from the MediaServer started before each test.
 */
package com.mivorio.dev378700.app443083;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the playlist managers, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The extra names are shared by all sections, while action and broadcast names carry the
	 * section number.
	 */
	private static final String EXTRA = "com.mivorio.dev378700.app443083.PlaylistManager.extra.";
	private static final String FILE = "Audio56325_playlist.json";
	/**
	 * Each number here must name a class Audio<n>_PlaylistManager, or the looping tests fail in
	 * manager.
	 */
	private static final int[] SECTIONS = {56310, 56312, 56313, 56314, 56315, 56316, 56317, 56318, 56319, 56320,
			56321, 56322, 56323, 56324, 56325, 56326, 56327, 56328};
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startMediaServer() throws Exception {
		MediaServer.start();
	}

	/**
	 * For example, action(56325, "broadcast", "ERROR") gives
	 * com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.ERROR.
	 */
	private static String action(int section, String kind, String name) {
		return "com.mivorio.dev378700.app443083.Audio" + section + ".PlaylistManager." + kind + "." + name;
	}

	private ServiceController<? extends Service> start(Class<? extends Service> manager, Intent intent) {
		// Every call builds and creates a new controller and delivers the intent with startId 1.
		return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
	}

	/** Waits for the first broadcast with one of the actions (the worker thread sends it). */
	private Intent await(String... actions) throws InterruptedException {
		// At most 1000 rounds of a 20 ms sleep, about 20 s, before the test fails.
		for (int tries = 0; tries < 1000; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			// All broadcasts recorded so far are scanned; the looping tests stay apart because
			// each section's names differ.
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if (Arrays.asList(actions).contains(sent.getAction()))
					return sent;
			}
			Thread.sleep(20);
		}
		fail("no broadcast " + Arrays.toString(actions));
		return null;
	}

	private static Class<? extends Service> manager(int section) throws ClassNotFoundException {
		return Class.forName("com.mivorio.dev378700.app443083.Audio" + section + "_PlaylistManager").asSubclass(Service.class);
	}

	/**
	 * MAX_AGE_MILLISECS bounds how old the saved file may be; loadOlderThanMaxAgeIsStale shows an
	 * older file answered as STALE.
	 */
	private static Intent loadIntent(int section, String file, long maxAge) {
		return new Intent(action(section, "action", "LOAD")).putExtra(EXTRA + "FILENAME", file)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * The first of PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR ends the wait.
	 */
	private Intent load(String file, long maxAge) throws InterruptedException {
		start(Audio56325_PlaylistManager.class, loadIntent(56325, file, maxAge));
		return await(action(56325, "broadcast", "PLAYLIST_LOADED"), action(56325, "broadcast", "PLAYLIST_NOT_LOADED"),
				action(56325, "broadcast", "ERROR"));
	}

	/**
	 * Built from section 56316's resource arrays; loadOfASavedPlaylistIsFresh expects two tracks
	 * back from it.
	 */
	private Playlist sectionPlaylist() {
		return new Playlist.PlaylistExpander(app).setName("Audio56316/playlist_443083_378700_56316")
				.addTracks(app, R.array.Audio56316_track_files, R.array.Audio56316_track_titles,
						R.array.Audio56316_track_descriptions, R.array.Audio56316_track_types)
				.setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL)
				.setRepeatMode(Playlist.RepeatMode.OFF).setOwner("test").build();
	}

	@Test
	public void loadOfASavedPlaylistIsFresh() throws Exception {
		new Playlist.PlaylistLoader(sectionPlaylist()).save(app, FILE);
		// With a one-day limit the file just saved counts as FRESH.
		Intent loaded = load(FILE, 86400000L);
		assertEquals(action(56325, "broadcast", "PLAYLIST_LOADED"), loaded.getAction());
		assertEquals(PlaylistStatus.FRESH, Audio56325_PlaylistManager.getStatus(app));
		assertEquals(2, Audio56325_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void loadOlderThanMaxAgeIsStale() throws Exception {
		new Playlist.PlaylistLoader(sectionPlaylist()).save(app, FILE);
		// The 20 ms sleep makes the file older than the 5 ms limit.
		Thread.sleep(20);
		Intent answer = load(FILE, 5);
		assertEquals(action(56325, "broadcast", "PLAYLIST_NOT_LOADED"), answer.getAction());
		assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadOfAMissingFileIsNotFound() throws Exception {
		Intent answer = load("none.json", 86400000L);
		assertEquals(action(56325, "broadcast", "PLAYLIST_NOT_LOADED"), answer.getAction());
		assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadWithoutAFileNameIsAnError() throws Exception {
		// An empty name is answered with ERROR and ERROR_LOADING, unlike a missing file, which
		// gets PLAYLIST_NOT_LOADED with NOT_FOUND.
		Intent answer = load("", 86400000L);
		assertEquals(action(56325, "broadcast", "ERROR"), answer.getAction());
		assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
	}

	private Intent expand(int typesResId) {
		// The current playlist starts with no tracks and ALL_TRACKS, which
		// expandTurnsTheFeedIntoItsEpisodesAndSaves expects to survive expansion.
		Audio56325_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app)
				.setName("Audio56325/playlist_443083_378700_56325").setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL).setRepeatMode(Playlist.RepeatMode.ALL_TRACKS)
				.setOwner("test").build());
		return expandIntent(56325, typesResId);
	}

	private static Intent expandIntent(int section, int typesResId) {
		// The files, titles and descriptions arrays come from section 56325 whatever section is
		// named; only the types array varies, and SAVE_AFTER_EXPANDING has the result written to
		// FILE.
		return new Intent(action(section, "action", "EXPAND")).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio56325_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio56325_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio56325_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesResId)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandTurnsTheFeedIntoItsEpisodesAndSaves() throws Exception {
		start(Audio56325_PlaylistManager.class, expand(R.array.Audio56325_track_types));
		Intent expanded = await(action(56325, "broadcast", "PLAYLIST_EXPANDED"), action(56325, "broadcast", "ERROR"));
		assertEquals(action(56325, "broadcast", "PLAYLIST_EXPANDED"), expanded.getAction());
		assertEquals("Audio56325/playlist_443083_378700_56325", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audio56325_PlaylistManager.getCurrentPlaylist();
		// The feed becomes two episodes whose URLs point at the media server and can be
		// downloaded.
		assertEquals(2, playlist.size());
		assertEquals("Episode 2", playlist.getItem(1).getTitle());
		assertEquals(MediaServer.url("episode2.mp3"), playlist.getUrlAt(1));
		assertTrue(playlist.getItem(1).isDownloadable());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.getRepeatMode());

		// The save is answered separately with PLAYLIST_SAVED, and a new loader reads the same two
		// tracks back from the file.
		await(action(56325, "broadcast", "PLAYLIST_SAVED"));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		assertEquals(2, loader.getPlaylist(app).size());
	}

	@Test
	public void expandWithAnUnknownTrackTypeFails() throws Exception {
		// the titles array stands in for the types: "Loopback Podcast" is no track type
		start(Audio56325_PlaylistManager.class, expand(R.array.Audio56325_track_titles));
		Intent answer = await(action(56325, "broadcast", "PLAYLIST_EXPANDED"), action(56325, "broadcast", "ERROR"));
		assertEquals("ERROR_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		Audio56325_PlaylistManager.setCurrentPlaylist(sectionPlaylist());
		start(Audio56325_PlaylistManager.class, new Intent(action(56325, "action", "SAVE")).putExtra(EXTRA + "FILENAME", FILE));
		await(action(56325, "broadcast", "PLAYLIST_SAVED"));
		// Loading with a max age of 0 is answered with PLAYLIST_LOADED, as it is in the looping
		// tests.
		assertEquals(action(56325, "broadcast", "PLAYLIST_LOADED"), load(FILE, 0).getAction());
	}

	/** The statuses of a section's ERROR broadcasts so far. */
	private List<String> errors(int section) {
		// Kept in the order the broadcasts were recorded.
		List<String> statuses = new ArrayList<String>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getAction().equals(action(section, "broadcast", "ERROR")))
				statuses.add(sent.getStringExtra(EXTRA + "STATUS"));
		}
		return statuses;
	}

	@Test
	public void cancelStopsAnExpandThatIsWaitingWithOneAnswer() throws Exception {
		// Each section first loads a playlist; its CANCEL arrives on a new instance, then EXPAND
		// (startId 2) and LOAD (startId 3) go to that same instance.
		new Playlist.PlaylistLoader(sectionPlaylist()).save(app, "any.json");
		for (int section : SECTIONS) {
			start(manager(section), loadIntent(section, "any.json", 0L));
			await(action(section, "broadcast", "PLAYLIST_LOADED"));
			ServiceController<? extends Service> manager = start(manager(section), new Intent(action(section, "action", "CANCEL")));
			manager.withIntent(expandIntent(section, R.array.Audio56325_track_types)).startCommand(0, 2);
			// a LOAD queued behind the EXPAND answers only once the EXPAND is done
			manager.withIntent(loadIntent(section, "none.json", 0L)).startCommand(0, 3);
			// Waits until the LOAD's cancellation appears, for at most 500 rounds of 20 ms.
			for (int tries = 0; tries < 500 && !errors(section).contains("CANCELLED_LOADING"); tries++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			// Exactly these two, in this order: a second answer to either job would make the list
			// longer and fail.
			assertEquals(section + " answers", Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), errors(section));
		}
	}

	@Test
	public void everyManagerReportsAnExpandWithoutItsArraysAsAnError() throws Exception {
		new Playlist.PlaylistLoader(sectionPlaylist()).save(app, "any.json");
		for (int section : SECTIONS) {
			start(manager(section), loadIntent(section, "any.json", 0L));
			await(action(section, "broadcast", "PLAYLIST_LOADED"));
			Intent expand = expandIntent(section, R.array.Audio56325_track_types);
			// Without TITLES_RES_ID the EXPAND must end in ERROR_EXPANDING.
			expand.removeExtra(EXTRA + "TITLES_RES_ID");
			start(manager(section), expand);
			Intent answer = await(action(section, "broadcast", "PLAYLIST_EXPANDED"), action(section, "broadcast", "ERROR"));
			assertEquals(section + " answers", "ERROR_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void everyManagerReportsAnUnreadableFileAsAnError() throws Exception {
		// bad.json holds text that is not a playlist; every manager must answer
		// PLAYLIST_NOT_LOADED with ERROR_LOADING.
		OutputStream out = app.openFileOutput("bad.json", 0);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		for (int section : SECTIONS) {
			start(manager(section), loadIntent(section, "bad.json", 0L));
			Intent answer = await(action(section, "broadcast", "PLAYLIST_NOT_LOADED"));
			assertEquals(section + " answers", "ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void everyManagerAnswersLoad() throws Exception {
		// Every section's manager must load the same saved playlist and answer PLAYLIST_LOADED.
		new Playlist.PlaylistLoader(sectionPlaylist()).save(app, "any.json");
		for (int section : SECTIONS) {
			start(manager(section), loadIntent(section, "any.json", 0L));
			assertNotNull(section + " loads", await(action(section, "broadcast", "PLAYLIST_LOADED")));
		}
	}
}
