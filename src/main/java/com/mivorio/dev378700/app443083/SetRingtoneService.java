/*
 * Takes a track from the intent, opens its bytes as an asset, a URL or a local path, copies them
 * into the shared folder for the requested sound type and marks that copy in the media store as a
 * ringtone, notification or alarm before making it the default. On Android 10 and later the copy
 * goes through a media-store entry keyed by relative path and display name; earlier versions write
 * a file and key the entry by its absolute path. Both ways go through store, which updates an
 * entry already at that location rather than adding a second one. Each intent ends with one
 * broadcast, limited to this package.
 */
package com.mivorio.dev378700.app443083;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track (an asset of the
 * playlist's folder, a file, or a remote file) is copied to the shared Ringtones, Notifications or
 * Alarms folder, entered in the media store as that kind of sound and set as the default one.
 * Broadcasts RINGTONE_SET when done and ERROR when not.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	private static final String PREFIX = "com.mivorio.dev378700.app443083.SetRingtoneService.";

	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra the type is a ringtone; directoryFor also sends any type it doesn't
		// know to the Ringtones folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step through setting the default succeeds, so a missing item
		// also broadcasts ERROR.
		String result = BROADCAST_ERROR;
		try {
			if (item != null) {
				InputStream in = open(item, folder);
				try {
					Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? storeInMediaStore(in, item, type) : storeAsFile(in, item, type);
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = BROADCAST_RINGTONE_SET;
				} finally {
					// The output stream is closed inside copy; only the input is closed here.
					in.close();
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "Unable to set the sound: " + e);
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to set the sound: " + e);
		}
		Intent done = new Intent(result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits the broadcast to this app's receivers.
		done.setPackage(getPackageName());
		sendBroadcast(done);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		String url = item.getUrl();
		if (item.isAsset()) {
			// Asset URLs are relative to the playlist's folder, e.g. folder "rock" and URL "a.mp3"
			// open "rock/a.mp3"; an empty or missing folder opens the URL from the assets root.
			return getAssets().open(TextUtils.isEmpty(folder) ? url : folder + "/" + url);
		} else if (item.isRemote()) {
			return new URL(url).openStream();
		}
		return new FileInputStream(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
	}

	/**
	 * Since Android 10 shared files are written through the media store.
	 */
	private Uri storeInMediaStore(InputStream in, AudioItem item, int type) throws IOException {
		// The same string is written as RELATIVE_PATH and used in the selection, so a repeated
		// request finds the entry it made before.
		String path = directoryFor(type) + "/";
		String name = fileName(item);
		ContentValues values = soundValues(item, type);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		Uri uri = store(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values,
				MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", path, name);
		// Mode "wt" truncates, so rewriting an existing entry leaves none of a longer earlier
		// file's bytes behind.
		copy(in, getContentResolver().openOutputStream(uri, "wt"));
		return uri;
	}

	/**
	 * Before Android 10 the file is written to the shared folder and entered by its path.
	 */
	private Uri storeAsFile(InputStream in, AudioItem item, int type) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		File file = new File(dir, fileName(item));
		copy(in, new FileOutputStream(file));
		String path = file.getAbsolutePath();
		ContentValues values = soundValues(item, type);
		values.put(MediaStore.MediaColumns.DATA, path);
		// Set after the copy, so the size is that of the file just written.
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// getContentUriForPath chooses the internal or external audio table from the path.
		return store(MediaStore.Audio.Media.getContentUriForPath(path), values, MediaStore.MediaColumns.DATA + "=?", path);
	}

	/**
	 * Updates the media store's entry that the selection finds, or adds one.
	 */
	private Uri store(Uri table, ContentValues values, String selection, String... args) {
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(table, new String[] { BaseColumns._ID }, selection, args, null);
		try {
			// Only the first matching row is updated.
			if ((cursor != null) && cursor.moveToFirst()) {
				Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
				resolver.update(uri, values, null, null);
				return uri;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Uri uri = resolver.insert(table, values);
		if (uri == null) {
			throw new IllegalStateException("The media store refused " + values);
		}
		return uri;
	}

	private static ContentValues soundValues(AudioItem item, int type) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		// The MIME type comes from the URL's extension; with no known extension it falls back to
		// audio/mpeg.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.getUrl()));
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType == null) ? "audio/mpeg" : mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}

	/**
	 * The track's title made safe for a file name, with the extension of its URL.
	 */
	private static String fileName(AudioItem item) {
		String name = item.getTitle();
		if (TextUtils.isEmpty(name)) {
			// Without a title the URL's last segment is used, extension included: "song.mp3"
			// becomes "song_mp3" below and then "song_mp3.mp3".
			name = Uri.parse(item.getUrl()).getLastPathSegment();
		}
		// Keeps only letters, digits, underscore, hyphen and space, e.g. "Rock & Roll!" becomes
		// "Rock _ Roll_".
		name = name.replaceAll("[^\\w\\- ]", "_");
		String extension = MimeTypeMap.getFileExtensionFromUrl(item.getUrl());
		return TextUtils.isEmpty(extension) ? name : name + "." + extension;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	private static String directoryFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
