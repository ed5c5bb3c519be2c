/*
 * Tests AudioCacheService's download, delete, cancel and index save/load jobs under Robolectric,
 * fetching from the local MediaServer that setUp starts. Each job goes to one cache instance
 * through send, which then runs every service the cache asked to start, keeping one controller per
 * class in running so later intents reach the same instance. Results are read from broadcasts:
 * await idles the main looper and scans the recorded broadcasts until one with a wanted action
 * appears, and statusChanges lists the STATUS extras of the STATUS_CHANGE broadcasts in the order
 * they were sent. setUp reports external storage as mounted before it creates the cache.
 */
package com.mivorio.dev378700.app443083;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** AudioCacheService's jobs, with the services it starts run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every action, broadcast and extra name the tests build starts with this prefix.
	 */
	private static final String PREFIX = "com.mivorio.dev378700.app443083.";
	private static final String FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String FILENAME = PREFIX + "extra.FILENAME";
	/**
	 * The application whose shadow records both the services started and the broadcasts sent.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/** The running instance of each service the cache started, as Android keeps one per class. */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * theIndexIsSavedAndLoadedAgain replaces controller and cache with a new instance, so values
	 * read after loading must come from the saved file.
	 */
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		MediaServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
	}

	/**
	 * The action becomes PREFIX + "AudioCache.action." + action, with one string extra, delivered
	 * with startId 1; the services it requested then run in the same call.
	 */
	private void send(String action, String extra, String value) {
		controller.withIntent(new Intent(PREFIX + "AudioCache.action." + action).putExtra(extra, value)).startCommand(0, 1);
		startRequestedServices();
	}

	@SuppressWarnings("unchecked")
	private void startRequestedServices() {
		// getNextStartedService removes each intent it returns and returns null once the queue is
		// empty, so each request is delivered once and the loop ends.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			// A service is created only the first time its class is seen; a later intent, such as
			// a cancel, goes to the instance already running.
			if (!running.containsKey(name)) {
				try {
					running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
				} catch (ClassNotFoundException e) {
					// A class named in a started intent that can't be loaded fails the test.
					throw new AssertionError(e);
				}
			}
			running.get(name).withIntent(intent).startCommand(0, 1);
		}
	}

	/** Waits for the first broadcast with one of the actions (the services' worker threads send them). */
	private Intent await(String... actions) throws InterruptedException {
		// At most 500 rounds of a 10 ms sleep, so about 5 s plus idling time, before the test
		// fails.
		for (int tries = 0; tries < 500; tries++) {
			// Runs what the worker threads have posted to the main thread before the broadcasts
			// are checked.
			shadowOf(Looper.getMainLooper()).idle();
			// Every broadcast recorded so far is scanned, not only new ones, so an earlier match
			// is found again unless the test clears the record first.
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if (Arrays.asList(actions).contains(sent.getAction()))
					return sent;
			}
			Thread.sleep(10);
		}
		// fail throws an AssertionError, so this return is never reached.
		fail("no broadcast " + Arrays.toString(actions));
		return null;
	}

	private List<String> statusChanges() {
		List<String> statuses = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getAction().equals(PREFIX + "AudioCache.broadcast.STATUS_CHANGE"))
				statuses.add(sent.getStringExtra(PREFIX + "extra.STATUS"));
		}
		return statuses;
	}

	/**
	 * Whichever of DOWNLOADED or ERROR is recorded first ends the wait.
	 */
	private Intent download(String uri) throws InterruptedException {
		send("DOWNLOAD", FROM_URI, uri);
		return await(PREFIX + "AudioCache.broadcast.DOWNLOADED", PREFIX + "AudioCache.broadcast.ERROR");
	}

	@Test
	public void downloadPutsTheTrackInTheCache() throws Exception {
		String uri = MediaServer.url("track1.mp3");
		Intent done = download(uri);

		assertEquals(PREFIX + "AudioCache.broadcast.DOWNLOADED", done.getAction());
		// The path the cache reports must equal the broadcast's TO_PATH, lie under the cache
		// directory and hold the same bytes as the stub file.
		File file = new File(cache.getPath(uri));
		assertEquals(file.getPath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
		assertTrue(file.getPath().startsWith(cache.getCacheDirectory()));
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/track1.mp3").toPath()), Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
		assertTrue(cache.getCacheItem(uri).isComplete());
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());

		// a second request finds the file and starts no download
		send("DOWNLOAD", FROM_URI, uri);
		// The repeated request is answered with ALREADY_IN_CACHE and leaves the item READY rather
		// than DOWNLOADED.
		assertEquals(file.getPath(), await(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
	}

	@Test
	public void aFailedDownloadEndsInError() throws Exception {
		// The server's answer for missing.mp3 must reach the ERROR broadcast with the URI and a
		// message containing 404, and no file may be left at the item's path.
		String missing = MediaServer.url("missing.mp3");
		Intent error = download(missing);

		assertEquals(PREFIX + "AudioCache.broadcast.ERROR", error.getAction());
		assertEquals(missing, error.getStringExtra(PREFIX + "extra.FILE"));
		assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.Status.ERROR, cache.getStatus(missing));
		assertFalse(cache.isCached(missing));
		assertFalse(new File(cache.getPath(missing)).exists());

		// an html page (here the station's status page) is refused like a missing file
		String page = MediaServer.url("7.html");
		// Without clearing, the first test's ERROR would satisfy the second wait at once.
		shadowOf(app).clearBroadcastIntents();
		assertEquals(PREFIX + "AudioCache.broadcast.ERROR", download(page).getAction());
		assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
		assertFalse(new File(cache.getPath(page)).exists());
	}

	@Test
	public void aRunningDownloadCanBeCancelled() throws Exception {
		// The test relies on this download still running when cancelDownload is called.
		String live = MediaServer.url("live");
		send("DOWNLOAD", FROM_URI, live);
		await(PREFIX + "AudioCache.broadcast.DOWNLOADING");

		cache.cancelDownload(live);
		// The cancel reaches the downloader as a started-service intent, so it has to be delivered
		// here.
		startRequestedServices();
		await(PREFIX + "FileDownloader.broadcast.CANCELLED");
		// One more idle lets the cache handle the CANCELLED broadcast before its status is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(live));
		assertFalse(new File(cache.getPath(live)).exists());
		// Neither the final file nor the temporary one may remain after a cancel.
		assertFalse(new File(cache.getTempPath(live)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = MediaServer.url("track2.mp3");
		download(uri);
		File file = new File(cache.getPath(uri));
		assertTrue(file.exists());

		send("DELETE", FROM_URI, uri);
		Intent deleted = await(PREFIX + "AudioCache.broadcast.DELETED");

		assertEquals(file.getPath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		// A deleted item is no longer cached and its status returns to READY.
		assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
	}

	@Test
	public void theIndexIsSavedAndLoadedAgain() throws Exception {
		String uri = MediaServer.url("track1.mp3");
		// Path, progress 4200, PAUSED and the completed flag are set directly, then saved; SAVED
		// echoes the file name.
		cache.setPath(uri, "/cache/a.mp3");
		cache.setProgressAndStatus(uri, 4200, CacheItem.Status.PAUSED);
		cache.setCompleted(uri, true);
		send("SAVE_CACHE", FILENAME, "Audio56313_cache.dat");
		assertEquals("Audio56313_cache.dat", await(PREFIX + "AudioCache.broadcast.SAVED").getStringExtra(FILENAME));

		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
		send("LOAD_CACHE", FILENAME, "Audio56313_cache.dat");
		await(PREFIX + "AudioCache.broadcast.LOADED");

		CacheItem item = cache.getCacheItem(uri);
		assertEquals("/cache/a.mp3", item.getPath());
		assertEquals(CacheItem.Status.PAUSED, item.getStatus());
		assertTrue(item.isComplete());
		assertEquals(4200, item.getProgress());
		// the loaded index reports its status changes again
		shadowOf(app).clearBroadcastIntents();
		// Only PLAYING is expected, showing that an item read from the file reports status changes
		// through STATUS_CHANGE.
		cache.setStatus(uri, CacheItem.Status.PLAYING);
		assertEquals(Arrays.asList("PLAYING"), statusChanges());
	}

	@Test
	public void aMissingIndexLoadsEmptyAndAnUnreadableOneIsAnError() throws Exception {
		// No file by this name exists; the request still ends in LOADED carrying the file name.
		cache.requestItem("Audio56316_cache.dat");
		startRequestedServices();
		assertEquals("Audio56316_cache.dat", await(PREFIX + "AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
		// it counts as loaded: asking for it again loads nothing
		cache.requestItem("Audio56316_cache.dat");
		// A null here proves the second request started no service.
		assertNull(shadowOf(app).getNextStartedService());

		// A four-byte file the index loader cannot read.
		try (FileOutputStream out = app.openFileOutput("Audio56325_cache.dat", 0)) {
			out.write(new byte[] {0, 0, 0, 9});
		}
		shadowOf(app).clearBroadcastIntents();
		send("LOAD_CACHE", FILENAME, "Audio56325_cache.dat");
		// Waiting for either action lets a wrong LOADED end the wait and fail the assertion
		// instead of timing out.
		Intent error = await(PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.LOADED");
		assertEquals(PREFIX + "AudioCache.broadcast.ERROR", error.getAction());
	}
}
