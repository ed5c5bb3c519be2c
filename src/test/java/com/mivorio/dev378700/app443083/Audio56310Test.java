/*
 * Checks the Audio56310 screen, which lists two bundled asset tracks, in Robolectric. One test
 * taps the second row and expects both the player and the header to switch to that track. The
 * other opens the track info dialog for each row through the context menu. Metadata is registered
 * with ShadowMediaMetadataRetriever under a key built from the first asset's start offset. As a
 * result, only the first asset has tags, and the second shows the failure text.
 */
package com.mivorio.dev378700.app443083;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The Audio56310 section screen (two asset tracks), opened from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio56310Test {
	private Host host;
	private Audio56310 screen;

	/**
	 * Runs before each test, so every test gets a new Host and its own launched screen.
	 */
	@Before
	public void open() throws Exception {
		host = new Host();
		screen = host.<Audio56310>launch("Audio56310").get();
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void opensListsItsAssetsAndPlaysTheOneTapped() throws Exception {
		ListView list = screen.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// The header already names the first track before any row is tapped.
		assertEquals("First Light", text(screen.getWindow().getDecorView(), R.id.track_title));

		// performItemClick takes the row's view, its position and its id; position 1 is the second
		// asset.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		host.play(100);
		assertTrue(host.player.isPlaying());
		assertEquals("Second Wind", host.player.getCurrentItem().getTitle());
		assertEquals("Second Wind", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	/** Its own tag listener: the item's title with the tags and placeholders; a failure still shows the dialog. */
	@Test
	public void assetTrackInfoComesThroughItsOwnListener() throws Exception {
		AssetFileDescriptor afd = host.app.getAssets().openFd("Audio56310/track1.mp3");
		// The transform turns a descriptor's start offset into a string key, so the shadow
		// retriever can match an asset opened by descriptor with the metadata registered just
		// below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Only track1's offset gets metadata; track2 has none, which drives the failure case
		// further down.
		DataSource tagged = DataSource.toDataSource("asset@" + afd.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ARTIST, "The Placeholders");

		View info = trackInfo(0);
		// The title comes from the list item rather than the "Tag Title" tag, while the artist
		// comes from the tag and the missing album falls back to a placeholder.
		assertEquals("First Light", text(info, R.id.title_text));
		assertEquals("The Placeholders", text(info, R.id.artist_text));
		assertEquals("Unknown album", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());

		info = trackInfo(1);
		assertEquals("Second Wind", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		// With no tags for track2, the artist row is hidden and the description holds the error
		// text, yet the dialog still opens.
		assertEquals(screen.getString(R.string.error_could_not_get_track_info), text(info, R.id.description_text));
	}

	/** Picks "track info" from the row's context menu and returns the dialog's view once it shows. */
	private View trackInfo(int row) throws Exception {
		RoboMenuItem item = new RoboMenuItem(row);
		// Group 6 is the track info entry; the item id carries the row.
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		// The loader reads in the background, so the test waits for a showing AlertDialog rather
		// than any dialog.
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog is dismissed before the next row is opened; its views are then reached from
		// the root of the scroll view's hierarchy.
		dialog.dismiss();
		return dialog.findViewById(R.id.scrollview).getRootView();
	}
}
