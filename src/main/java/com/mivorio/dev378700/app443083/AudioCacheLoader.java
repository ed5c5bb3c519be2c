package com.mivorio.dev378700.app443083;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index from the app's private file FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE. A file that does not exist yet is an empty index; one that cannot be read gives
 * ERROR. Both broadcasts carry the FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.mivorio.dev378700.app443083.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				try {
					map = AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				map = new AudioCacheMap();
			} catch (IOException e) {
				map = null;
			}
		}
		Intent result = new Intent(BROADCAST + (map != null ? "LOADED" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		result.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
		if (map != null)
			result.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, map);
		sendBroadcast(result);
	}
}
