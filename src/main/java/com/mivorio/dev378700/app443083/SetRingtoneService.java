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
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_ERROR;
		try {
			if (item != null) {
				File file = copyToStorage(item, folder, type);
				Uri uri = register(file, item, type);
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = BROADCAST_RINGTONE_SET;
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "Unable to set the sound: " + e);
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to set the sound: " + e);
		}
		Intent done = new Intent(result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.setPackage(getPackageName());
		sendBroadcast(done);
	}

	/**
	 * Copies the track into the shared folder for its kind of sound, named after its title.
	 */
	private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
		String url = item.getUrl();
		File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		String name = item.getTitle();
		if (TextUtils.isEmpty(name)) {
			name = Uri.parse(url).getLastPathSegment();
		}
		name = name.replaceAll("[^\\w\\- ]", "_");
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		File file = new File(dir, TextUtils.isEmpty(extension) ? name : name + "." + extension);

		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(TextUtils.isEmpty(folder) ? url : folder + "/" + url);
		} else if (item.isRemote()) {
			in = new URL(url).openStream();
		} else {
			in = new FileInputStream(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * Enters the file in the media store as a sound of the given kind, replacing an older entry
	 * for the same file.
	 */
	private Uri register(File file, AudioItem item, int type) {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.getUrl()));
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/*" : mimeType);
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		return resolver.insert(table, values);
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
