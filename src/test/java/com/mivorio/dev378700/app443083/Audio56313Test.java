/*
 * Checks the Audio56313 screen, whose two tracks are fetched from a local media server. Launching
 * starts streaming the first track, and a second launch keeps whichever track is playing. Sharing
 * builds a text from the title and the URL. Track info reads tags by URL, and setting a
 * notification sound copies the whole remote file. Context menu entries are chosen through
 * contextItem: the group number picks the entry (2 notification, 4 share, 6 track info) and the
 * item id carries the row.
 */
package com.mivorio.dev378700.app443083;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio56313 section screen (two remote tracks on the media server), opened from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio56313Test {
	private Host host;
	private Audio56313 screen;

	@Before
	public void open() throws Exception {
		host = new Host();
		screen = host.<Audio56313>launch("Audio56313").get();
	}

	/** Chooses an entry of a row's context menu: the group is the entry, the id the row. */
	private void contextItem(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	private String url(int row) {
		return ((AudioItem) screen.getListAdapter().getItem(row)).getUrl();
	}

	@Test
	public void opensListsItsRemoteTracksAndStreamsTheFirst() throws Exception {
		ListView list = screen.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Row 1's URL points at port 8765 on localhost, where the tests' media server answers.
		assertEquals("http://localhost:8765/track2.mp3", url(1));
		// Launching alone starts playback, and the player reports a stream rather than a local
		// file.
		assertTrue(host.player.isPlaying());
		assertTrue(host.player.isStreaming());
		assertEquals(url(0), host.player.getCurrentItem().getUrl());
		assertEquals("Remote One", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void aNewLaunchLeavesTheTrackThatIsPlaying() throws Exception {
		ListView list = screen.getListView();
		// Picks row 1 so the relaunch below can show that the choice survives.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		host.play(100);
		assertEquals(url(1), host.player.getCurrentItem().getUrl());
		// Launching again gives a new screen over the same host.player; the track picked before
		// must still be current, not reset to row 0.
		screen = host.<Audio56313>launch("Audio56313").get();
		assertTrue(host.player.isPlaying());
		assertEquals(url(1), host.player.getCurrentItem().getUrl());
	}

	@Test
	public void sharingARemoteTrackNamesItsUrl() throws Exception {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(R.id.share));
		Intent share = shadowOf(screen).getNextStartedActivity();
		// The options menu share names the current track, row 0, while the context menu share
		// below names the row it was opened on.
		assertEquals("Listening to Remote One " + url(0), share.getStringExtra(Intent.EXTRA_TEXT));

		contextItem(4, 1);
		share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Remote Two " + url(1), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoReadsTheRemoteFileOrSaysNothingWasFound() throws Exception {
		// Keyed by the URL with an empty header map, the form in which this test expects the
		// retriever to receive the remote URL.
		DataSource first = DataSource.toDataSource(url(0), new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Placeholders");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_GENRE, "Silence");
		contextItem(6, 0);
		assertTrue(host.await(() -> screen.showingTrackInfo));
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("The Placeholders", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		// this screen shows the genre under the shoutcast heading
		assertEquals("Silence", ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());

		// the second track has no tags: the spinner closes and a toast says so
		contextItem(6, 1);
		// The wait needs both the task field cleared and the toast text, so it cannot pass on an
		// earlier toast or while the fetch still runs.
		assertTrue(host.await(() -> screen.trackInfoTask == null && "No metadata found for Remote Two".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aRemoteTrackBecomesTheNotificationSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contextItem(2, 1);
		// Setting the sound finishes in the background, so the test waits until the default
		// notification URI is set.
		assertTrue(host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null));
		InputStream in = screen.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		int length = 0;
		// Counts the bytes one at a time through the content resolver; the total must equal the
		// size of the served stub file, showing that the whole download was copied.
		while (in.read() != -1)
			length++;
		in.close();
		assertEquals(new File("stubs/media/track2.mp3").length(), length);
	}
}
