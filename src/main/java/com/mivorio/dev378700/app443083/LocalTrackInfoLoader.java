package com.mivorio.dev378700.app443083;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not a live stream: a local path, a file:// URI or a remote
 * http(s) file, through MediaMetadataRetriever. A source that cannot be opened, or one without a
 * single tag, gives null.
 */
public class LocalTrackInfoLoader extends TrackInfoLoader {

	public LocalTrackInfoLoader(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo load(Object source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, source);
			String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			String genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			if (title == null && artist == null && album == null && year == null && genre == null)
				return null;
			return new TrackInfo(title, artist, album, year, genre, null, null);
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException or RuntimeException for a source it
			// cannot open
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing left to free
			}
		}
	}

	/** Points the retriever at the source; an AssetTrackInfoLoader reads an asset instead. */
	protected void setDataSource(MediaMetadataRetriever retriever, Object source) {
		String uri = source.toString();
		if (uri.startsWith("http://") || uri.startsWith("https://"))
			retriever.setDataSource(uri, new HashMap<String, String>());
		else
			retriever.setDataSource(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}
}
