package com.mivorio.dev378700.app443083;

/**
 * The cache index as its users see it: one CacheItem per source URI, with the local path, the
 * status, the completed flag and the stored playback position. AudioCacheMap holds the index,
 * AudioCacheService hands the calls on to the map it has loaded.
 */
public interface CacheServiceConnector {

	/** Told of every status set on an item; path is the item's source URI. */
	interface StatusListener {
		void onStatusChanged(String path, CacheItem.Status status);
	}

	/** The folder the cached files go to. */
	String getCacheDirectory();

	/** The item of the URI, or CacheItem.empty() when the URI has none. */
	CacheItem getCacheItem(String fromURI);

	boolean contains(String fromURI);

	/** True when the URI has an item whose download completed. */
	boolean isCached(String uri);

	void setCompleted(String fromURI, boolean completed);

	/** Stores the playback position (ms) of the item. */
	void setProgress(String uri, int progress);

	/** The item's status, NONE when the URI has no item. */
	CacheItem.Status getStatus(String uri);

	/** Sets the status, creating the item when the URI has none. */
	void setStatus(String fromURI, CacheItem.Status status);

	void setProgressAndStatus(String fromURI, int progress, CacheItem.Status status);

	/** Sets the local path, creating the item when the URI has none. */
	void setPath(String fromURI, String toPath);

	/** The local path of the item, "" when the URI has none. */
	String getPath(String fromURI);

	/** Where a download of the item is written before it is complete. */
	String getTempPath(String fromURI);

	/** A new local path for the URI in the cache directory. */
	String generatePath(String fromURI);

	void setListener(StatusListener listener);
}
