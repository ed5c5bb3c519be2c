/*
 * Keeps one record per source URI (path, status, completion, progress) behind synchronized
 * methods, so several threads can share one instance. The status setters update the record under
 * the lock and notify the listener only after releasing it. The index has two matching serial
 * forms: write and read for a versioned data file, and writeToParcel with CREATOR for intents.
 * Both forms list entries in insertion order.
 */
package com.mivorio.dev378700.app443083;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: source URI to CacheItem. It travels between AudioCacheService and
 * AudioCacheSaver/AudioCacheLoader as a Parcelable and is stored in the app's files by write and
 * read. The status listener stays with the instance; it is neither parcelled nor stored.
 */
public class AudioCacheMap implements CacheServiceConnector, Parcelable {
	/** A shared map that stands for "no index". */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * write puts this first and read rejects a file with any other value.
	 */
	private static final int FILE_VERSION = 1;

	/**
	 * LinkedHashMap keeps insertion order, so write and writeToParcel emit entries in the order
	 * URIs were first added, and read rebuilds the same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	@Override
	public String getCacheDirectory() {
		// generatePath builds its file paths under this directory.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev378700.app443083/cache/audio").getPath();
	}

	@Override
	public synchronized CacheItem getCacheItem(String fromURI) {
		CacheItem item = items.get(fromURI);
		// An unknown URI yields CacheItem.empty() rather than null, so getStatus and getPath can
		// chain on the result without a check.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(String fromURI) {
		// True for any entry, complete or not; isCached also requires completion.
		return items.containsKey(fromURI);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.isComplete();
	}

	@Override
	public synchronized void setCompleted(String fromURI, boolean completed) {
		// Unlike setStatus and setPath, setCompleted and setProgress ignore a URI with no entry
		// instead of creating one.
		CacheItem item = items.get(fromURI);
		if (item != null)
			item.setComplete(completed);
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		CacheItem item = items.get(uri);
		if (item != null)
			item.setProgress(progress);
	}

	@Override
	public synchronized CacheItem.Status getStatus(String uri) {
		return getCacheItem(uri).getStatus();
	}

	@Override
	public void setStatus(String fromURI, CacheItem.Status status) {
		synchronized (this) {
			// itemOf creates the entry when absent, so a status update can be how a URI first
			// enters the index.
			itemOf(fromURI).setStatus(status);
		}
		// Called outside the lock, so the listener does not run while holding the map's monitor.
		notifyStatus(fromURI, status);
	}

	@Override
	public void setProgressAndStatus(String fromURI, int progress, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = itemOf(fromURI);
			item.setProgress(progress);
			item.setStatus(status);
		}
		notifyStatus(fromURI, status);
	}

	@Override
	public synchronized void setPath(String fromURI, String toPath) {
		itemOf(fromURI).setPath(toPath);
	}

	@Override
	public synchronized String getPath(String fromURI) {
		return getCacheItem(fromURI).getPath();
	}

	@Override
	public String getTempPath(String fromURI) {
		String path = getPath(fromURI);
		// Example: path "/c/ab.mp3" gives "/c/ab.mp3.part"; an empty path gives an empty result
		// rather than a bare ".part".
		return path.length() > 0 ? path + ".part" : "";
	}

	/**
	 * The cache directory, the MD5 of the URI in hex and the URI's file extension, so one URI
	 * always gets the same file and the file keeps its type.
	 */
	@Override
	public String generatePath(String fromURI) {
		String name = fromURI.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// Keeps at most five characters counting the dot: "song.mp3" has its dot at 4 and length
		// 8, 8 - 4 = 4, so ".mp3"; "a.longext" gives 9 - 1 = 8, so no extension.
		String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
		StringBuilder hex = new StringBuilder();
		try {
			// The digest covers the full URI including its query, so URIs differing only in query
			// map to different files; each byte becomes two lowercase hex digits.
			for (byte b : MessageDigest.getInstance("MD5").digest(fromURI.getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
		} catch (NoSuchAlgorithmException | IOException e) {
			// Fallback when MD5 or UTF-8 is unavailable (UnsupportedEncodingException is an
			// IOException): the String hash in hex, unpadded.
			hex.append(Integer.toHexString(fromURI.hashCode()));
		}
		return new File(getCacheDirectory(), hex + extension).getPath();
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	private CacheItem itemOf(String uri) {
		CacheItem item = items.get(uri);
		// Callers must hold the lock or own the map alone, as read and createFromParcel do with a
		// fresh instance.
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void notifyStatus(String uri, CacheItem.Status status) {
		// Read once into a local, so the null check and the call see the same listener.
		StatusListener l = listener;
		if (l != null)
			l.onStatusChanged(uri, status);
	}

	/** Stores the index: a version, the count, then uri, path, status, completed, progress per item. */
	public synchronized void write(DataOutputStream out) throws IOException {
		// Strings go through writeUTF and the status by enum name; read must consume the fields in
		// exactly this order.
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.getPath());
			out.writeUTF(item.getStatus().name());
			out.writeBoolean(item.isComplete());
			out.writeInt(item.getProgress());
		}
	}

	/** Reads what write stored; an unknown version or status is an IOException. */
	public static AudioCacheMap read(DataInputStream in) throws IOException {
		if (in.readInt() != FILE_VERSION)
			throw new IOException("unknown cache index version");
		AudioCacheMap map = new AudioCacheMap();
		// Entries go through itemOf, so a URI repeated in the data updates one entry instead of
		// adding two.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.itemOf(in.readUTF());
			item.setPath(in.readUTF());
			try {
				// valueOf rejects a name outside the enum; turning that into an IOException makes
				// AudioCacheLoader report ERROR.
				item.setStatus(CacheItem.Status.valueOf(in.readUTF()));
			} catch (IllegalArgumentException e) {
				throw new IOException("unknown cache item status");
			}
			item.setComplete(in.readBoolean());
			item.setProgress(in.readInt());
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// Same field order as write but with no version header and the completed flag as 1 or 0;
		// createFromParcel reads in this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.getPath());
			out.writeString(item.getStatus().name());
			out.writeInt(item.isComplete() ? 1 : 0);
			out.writeInt(item.getProgress());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.itemOf(in.readString());
				item.setPath(in.readString());
				// Unlike read, an unknown status name here is not turned into an IOException.
				item.setStatus(CacheItem.Status.valueOf(in.readString()));
				item.setComplete(in.readInt() != 0);
				item.setProgress(in.readInt());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
