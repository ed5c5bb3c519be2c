package com.mivorio.dev378700.app443083;

import android.os.Environment;

/**
 * The cache's settings. None of them can be changed from the preferences screen, so they are the
 * fixed defaults: a completed item counts as cached while its file exists, queued items are not
 * downloaded by themselves, and files are cached on external storage.
 */
public final class CachePreferences {

	private CachePreferences() {
	}

	/** A completed item stays completed only when caching is enabled and its file exists. */
	public static boolean isCachingEnabled() {
		return true;
	}

	/** Whether the screens start the download of items that are QUEUED. */
	public static boolean isAutoDownload() {
		return false;
	}

	/** Whether the external storage, which holds the cache, is mounted for writing. */
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
