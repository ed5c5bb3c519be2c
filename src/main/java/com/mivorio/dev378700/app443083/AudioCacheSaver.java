/*
 * An IntentService that persists an AudioCacheMap received through an intent and reports the
 * outcome by broadcast. AudioCacheLoader reads the same file back and reuses the extra keys
 * declared here.
 */
package com.mivorio.dev378700.app443083;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stores the cache index (extra AUDIO_CACHE) in the app's private file FILENAME, then broadcasts
 * SAVED, or ERROR when it could not be written, with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev378700.app443083.extra.AUDIO_CACHE";
	static final String EXTRA_FILENAME = "com.mivorio.dev378700.app443083.extra.FILENAME";
	private static final String BROADCAST = "com.mivorio.dev378700.app443083.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		boolean saved = false;
		// A missing or empty filename, or no map, skips writing, so the result is ERROR.
		if (filename != null && filename.length() > 0 && map != null) {
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				try {
					map.write(out);
				} finally {
					out.close();
				}
				saved = true;
			} catch (IOException e) {
				// Removing the partial file makes AudioCacheLoader see it as absent and start from
				// an empty index instead of failing on a truncated one.
				deleteFile(filename);
			}
		}
		Intent result = new Intent(BROADCAST + (saved ? "SAVED" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers in this app.
		result.setPackage(getPackageName());
		result.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(result);
	}
}
