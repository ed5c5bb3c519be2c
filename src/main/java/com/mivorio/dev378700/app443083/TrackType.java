package com.mivorio.dev378700.app443083;

import java.util.Locale;

/**
 * The kind of a track, as named in a section's track_types array.
 */
public enum TrackType {
	/** A file bundled in the app's assets, under the playlist's folder. */
	ASSET,
	/** A file on the device. */
	FILE,
	/** A file on a web server that can be downloaded to the cache. */
	REMOTE,
	/** A live stream; it has no end and can't be downloaded. */
	STREAM,
	/** A podcast feed (RSS 2.0); expanding the playlist turns it into its episodes. */
	PODCAST;

	public boolean isLiveStream() {
		return this == STREAM;
	}

	/** The type for an entry of a track_types array; IllegalArgumentException for an unknown one. */
	static TrackType fromName(String name) {
		return valueOf(name.trim().toUpperCase(Locale.US));
	}
}
