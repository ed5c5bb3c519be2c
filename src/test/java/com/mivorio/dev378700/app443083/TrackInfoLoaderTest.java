/*
 * Tests three AsyncTask loaders, AssetTrackInfoLoader, LocalTrackInfoLoader and MetadataFetcher,
 * that hand a TrackInfo, or null on failure, to a listener. File and asset tags come from
 * ShadowMediaMetadataRetriever, registered per DataSource key. Stream details come from
 * MediaServer, started on loopback before each test. run() executes a task, then sleeps 10 ms and
 * idles the main looper repeatedly until the listener has recorded something, failing after 500
 * tries. The listener checks that every result arrives on the main looper.
 */
package com.mivorio.dev378700.app443083;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The track info loaders: file and asset tags, and a live stream's details from the media server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/** What the listeners got, in order; null stands for a failure. */
	private final List<Object> results = new ArrayList<Object>();
	/**
	 * A result delivered from the background thread would fail this assertion rather than be
	 * recorded.
	 */
	private final TrackInfoListener listener = new TrackInfoListener() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			results.add(info);
		}
	};

	@Before
	public void startMediaServer() throws Exception {
		// start() creates the server only once per process, so calling it before each test reuses
		// the same server.
		MediaServer.start();
	}

	/** Runs the task and waits (a few seconds at most) for its result on the main looper. */
	private Object run(AsyncTask<Object, Void, TrackInfo> task, Object source) throws InterruptedException {
		task.execute(source);
		// 500 tries of 10 ms give roughly five seconds of waiting, plus the time spent idling.
		for (int tries = 0; tries < 500 && results.isEmpty(); tries++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (results.isEmpty())
			fail("no result");
		// Removing the result leaves the list empty, so a second run() in the same test waits for
		// its own result.
		return results.remove(0);
	}

	private static void tag(DataSource source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
	}

	@Test
	public void assetTagsComeBackAndTheDescriptorIsClosed() throws Exception {
		AssetFileDescriptor afd = app.getAssets().openFd("Audio56310/track1.mp3");
		// The transform turns a descriptor and offset into the key "asset@" plus the offset, the
		// same key the tags are registered under here, so the loader's descriptor-based lookup
		// finds them.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		tag(DataSource.toDataSource("asset@" + afd.getStartOffset()), "The Placeholders", "Silence", "2013");

		TrackInfo info = (TrackInfo) run(new AssetTrackInfoLoader(listener), afd);

		assertEquals("The Placeholders", info.getArtist());
		assertEquals("Silence", info.getAlbum());
		assertEquals("2013", info.getYear());
		// A descriptor that is no longer valid shows that the loader closed it after reading.
		assertFalse(afd.getParcelFileDescriptor().getFileDescriptor().valid());
	}

	@Test
	public void localFileTagsComeBack() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		tag(DataSource.toDataSource(file.getPath()), "Artist", "Album", "1999");

		TrackInfo info = (TrackInfo) run(new LocalTrackInfoLoader(listener), "file://" + file.getPath());

		assertEquals("Artist", info.getArtist());
		assertEquals("Album", info.getAlbum());
		assertEquals("1999", info.getYear());
	}

	@Test
	public void aFileWithoutTagsOrThatCannotBeOpenedIsAFailure() throws Exception {
		File untagged = File.createTempFile("untagged", ".mp3");
		// The only tag is an artist of a single space, and the loader must treat that as no tags
		// and report null.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(untagged.getPath()), METADATA_KEY_ARTIST, " ");
		assertNull(run(new LocalTrackInfoLoader(listener), untagged.getPath()));

		// addException makes opening this path throw, which the loader must turn into a null
		// result, not a crash.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such/file.mp3"),
				new IllegalArgumentException("cannot open"));
		assertNull(run(new LocalTrackInfoLoader(listener), "/no/such/file.mp3"));
	}

	@Test
	public void aLiveStreamGivesItsTitleAndStationDetails() throws Exception {
		TrackInfo info = (TrackInfo) run(new MetadataFetcher(listener), MediaServer.url("live"));

		assertEquals("The Placeholders - Endless Hum", info.getTitle());
		assertEquals("Ambient", info.getGenre());
		// The message argument prints the whole status text if the check fails.
		assertTrue(info.getShoutcast(), info.getShoutcast().startsWith("Online\n"));
		assertTrue(info.getShoutcast(), info.getShoutcast().contains("Max listeners: 32\nBitrate: 128 kbps"));
		assertEquals("Loopback Radio\nA live stream served by the stubs/ media server", info.getDescription());
	}

	@Test
	public void theStreamAlsoComesAsKeyValuePairsAndAsStreamInfo() throws Exception {
		new MetadataFetcher(new MetadataFetcher.OnFetchMetadataListener() {
			@Override
			public void onFetchMetadata(Map<String, String> metadata) {
				results.add(metadata);
			}
		}).execute(MediaServer.url("live"));
		new MetadataFetcher(new MetadataFetcher.StreamInfoListener() {
			@Override
			public void onStreamInfo(StreamInfo streamInfo) {
				results.add(streamInfo);
			}
		}).execute(MediaServer.url("live"));
		// Two tasks run at once, so polling continues until both results are in or 500 tries pass.
		for (int tries = 0; tries < 500 && results.size() < 2; tries++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// the in-band pairs come first, then the icy- headers in the order the station sent them
		Iterator<Map.Entry<String, String>> pairs = ((Map<String, String>) results.get(0)).entrySet().iterator();
		assertEquals("StreamTitle=The Placeholders - Endless Hum", pairs.next().toString());
		assertEquals("icy-name=Loopback Radio", pairs.next().toString());
		assertEquals("icy-genre=Ambient", pairs.next().toString());
		StreamInfo stream = (StreamInfo) results.get(1);
		assertEquals("The Placeholders - Endless Hum", stream.getSongTitle());
		// The server's status line always carries 1 as its second field, and the parsed status
		// must match it.
		assertEquals(1, stream.getStatus());
		assertEquals(128, stream.getBitrate());
		assertEquals(32, stream.getMaxListeners());
		// Only a lower bound is checked, because the peak counts every /live client the server has
		// had in this process.
		assertTrue(stream.getPeakListeners() >= 1);
	}

	@Test
	public void aStreamWhereNothingAnswersFailsAtOnce() throws Exception {
		// Binding and then closing a socket yields a port where nothing listens, so connecting is
		// refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		long start = System.currentTimeMillis();
		assertNull(run(new MetadataFetcher(listener), "http://localhost:" + closedPort + "/live"));
		// A refused connection must fail within three seconds, which rules out waiting on a long
		// timeout.
		assertTrue(System.currentTimeMillis() - start < 3000);

		new MetadataFetcher(new MetadataFetcher.StreamInfoListener() {
			@Override
			public void onStreamInfo(StreamInfo streamInfo) {
				results.add(streamInfo);
			}
		}).execute("http://localhost:" + closedPort + "/live");
		for (int tries = 0; tries < 300 && results.isEmpty(); tries++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// On failure the listener must get the very StreamInfo.empty() instance, not null or a new
		// empty object.
		assertSame(StreamInfo.empty(), results.get(0));
	}

	@Test
	public void aCancelledTaskNeverCallsItsListener() throws Exception {
		MetadataFetcher fetcher = new MetadataFetcher(listener);
		fetcher.execute(MediaServer.url("live"));
		// Cancelling right after execute, then idling for about half a second, gives any late
		// delivery time to show up before the list is checked.
		fetcher.cancel(true);
		for (int tries = 0; tries < 50; tries++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(fetcher.isCancelled());
		assertTrue(results.isEmpty());
	}
}
