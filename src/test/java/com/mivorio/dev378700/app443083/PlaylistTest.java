/*
 * Exercises Playlist through its builder (PlaylistExpander), its save and load round trip
 * (PlaylistLoader), the isExpandable section check, and cancelling both the expander and the
 * loader. Saving and loading go through the Robolectric application context. The stalled-feed test
 * runs build() on its own thread against a local socket that sends a partial feed and then goes
 * quiet, so that build can only end through cancel().
 */
package com.mivorio.dev378700.app443083;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;

/** The playlist rules the managers, the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The same name array serves as files, titles and descriptions, and each of the three tracks
	 * gets the type "asset".
	 */
	private static Playlist threeTracks() {
		String[] files = {"a.mp3", "b.mp3", "c.mp3"};
		return new Playlist.PlaylistExpander("Audio56310/list", "list")
				.addTracks(files, files, files, new String[] {"asset", "asset", "asset"}).build();
	}

	@Test
	public void aSavedPlaylistKeepsItsShuffledOrderAndPlace() throws Exception {
		Playlist playlist = threeTracks();
		playlist.setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
		// Advancing once before saving means the index compared after reloading is one the test
		// moved to, not a freshly built playlist's start.
		playlist.next(Playlist.AdvanceReason.MANUAL);

		new Playlist.PlaylistLoader(playlist).save(app, "shuffled.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "shuffled.json");
		Playlist reloaded = loader.getPlaylist(app);
		// Shuffle mode is set on the reloaded copy too, so sharesShuffleOrder compares the two
		// with shuffle on for both.
		reloaded.setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
		assertTrue(reloaded.sharesShuffleOrder(playlist));
		assertEquals(playlist.getCurrentIndex(), reloaded.getCurrentIndex());
		assertTrue(reloaded.hasSameItems(playlist));
		// The copy has the same items, index and shuffle order, yet matches() must still be false,
		// so matches and hasSameItems are two distinct checks.
		assertFalse(reloaded.matches(playlist));
	}

	@Test
	public void onlyASectionWithAFeedIsExpandable() {
		assertTrue(Playlist.isExpandable(app, R.array.Audio56325_track_types, R.array.Audio56325_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio56316_track_types, R.array.Audio56316_track_files));
	}

	@Test
	public void cancelStopsAFeedThatStalls() throws Exception {
		// Port 0 lets the system choose a free port, and the feed URL is built from the port it
		// chose.
		try (ServerSocket silent = new ServerSocket(0)) {
			final String feed = "http://localhost:" + silent.getLocalPort() + "/feed.xml";
			final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio56325/p", "p")
					.addTracks(new String[] {feed}, new String[] {"f"}, new String[] {"f"}, new String[] {"podcast"});
			// The slot starts non-null, so the later assertNull proves build() returned null
			// rather than never returning.
			final Playlist[] result = {threeTracks()};
			Thread build = new Thread(() -> result[0] = expander.build());
			build.start();
			try (Socket client = silent.accept()) {
				// A 200 header and an unclosed RSS start are sent on a connection that stays open,
				// so the feed read blocks waiting for more.
				client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<rss><channel><title>t</title>".getBytes("UTF-8"));
				Thread.sleep(200);
				expander.cancel();
				// If cancel() did not end the blocked read, the thread is still alive after five
				// seconds and the isAlive check fails.
				build.join(5000);
			}
			assertFalse(build.isAlive());
			assertNull(result[0]);
			assertTrue(expander.isCancelled());
		}
	}

	@Test
	public void aCancelledLoaderReadsNothing() throws Exception {
		new Playlist.PlaylistLoader(threeTracks()).save(app, "list.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// The state is set before load(), so load() starts out already cancelled and must leave no
		// playlist.
		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		loader.load(app, "list.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.getPlaylist(app));
	}
}
