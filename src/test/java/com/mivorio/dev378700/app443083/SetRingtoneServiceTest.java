/*
 * Runs SetRingtoneService synchronously through Robolectric's IntentService controller and reads
 * back the action it broadcasts. setSound builds the Audio56310 playlist from its resource arrays.
 * It passes the first item, a folder and a RingtoneManager type as extras, clears earlier
 * broadcasts, then handles the intent on the test thread. After each success, the default URI for
 * that type must point to a media row named after the track with the matching flag set, and its
 * content must have the asset's length.
 */
package com.mivorio.dev378700.app443083;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService started as the screens start it, with the first asset track of Audio56310.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Extra keys and broadcast actions share this prefix; a key that differs from the service's
	 * own name would leave the extra unread.
	 */
	private static final String PREFIX = "com.mivorio.dev378700.app443083.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void setsAnAssetAsRingtoneNotificationAndAlarmSound() throws Exception {
		// flags[i] is the MediaStore column that must read 1 for the sound type types[i].
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < types.length; i++) {
			assertEquals(PREFIX + "RINGTONE_SET", setSound("Audio56310", types[i]));
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			Cursor cursor = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME, flags[i] }, null, null, null);
			assertTrue(cursor.moveToFirst());
			// The name and flag are joined into one string, so "First Light.mp3 1" checks both the
			// copied track's name and the flag set for this type.
			assertEquals("First Light.mp3 1", cursor.getString(0) + " " + cursor.getInt(1));
			cursor.close();
			InputStream in = app.getContentResolver().openInputStream(uri);
			// The stored sound is counted byte by byte and must equal the asset's length reported
			// by openFd.
			int length = 0;
			while (in.read() != -1) {
				length++;
			}
			try (AssetFileDescriptor asset = app.getAssets().openFd("Audio56310/track1.mp3")) {
				assertEquals(asset.getLength(), length);
			}
			in.close();
		}
	}

	@Test
	public void aTrackThatCannotBeReadEndsInError() {
		// Nothing exists under this folder, so reading the track fails and the service must
		// broadcast ERROR instead of RINGTONE_SET.
		assertEquals(PREFIX + "ERROR", setSound("NoSuchFolder", RingtoneManager.TYPE_ALARM));
	}

	/** Starts the service for the first track of Audio56310 with that folder; returns its broadcast. */
	private String setSound(String folder, int type) {
		Playlist playlist = new Playlist.PlaylistExpander(app).setName("Audio56310/playlist")
				.addTracks(app, R.array.Audio56310_track_files, R.array.Audio56310_track_titles,
						R.array.Audio56310_track_descriptions, R.array.Audio56310_track_types).build();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(0));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// Clearing first makes get(0) the broadcast from this call, not from an earlier loop pass.
		shadowOf(app).clearBroadcastIntents();
		// handleIntent runs the service's work on the calling thread, so its broadcast is already
		// recorded when this returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		return shadowOf(app).getBroadcastIntents().get(0).getAction();
	}
}
