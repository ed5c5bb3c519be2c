/*
 * Builds the activity's track-info text for one item from a stream's metadata, then shows dialog
 * 2. The title gains the song title when there is one. trackInfoShoutcast gets the status,
 * listener counts and bitrate, one per line. Without metadata, the title is the item's alone and
 * the stream text is empty.
 */
package com.mivorio.dev378700.app443083;

final class Audio56327StreamInfoListener implements MetadataFetcher.StreamInfoListener {
	final Audio56316 audio;
	final AudioItem item;

	Audio56327StreamInfoListener(Audio56316 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.removeDialog(3);
		audio.gettingTrackInfo = null;
		// Compared by reference: only null or the object returned by empty() counts as no
		// metadata.
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		} else {
			StringBuilder sb;
			String lineSep = System.getProperty("line.separator");
			// A non-empty song title goes under the item's title after a blank line: "Radio" and
			// "Song" give "Radio", two separators, then "Song".
			if (streamInfo.getSongTitle().length() > 0) {
				sb = new StringBuilder();
				audio.trackInfoTitle = sb.append(item.getTitle()).append(lineSep).append(lineSep).append(streamInfo.getSongTitle()).toString();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}
			StringBuilder sb2 = new StringBuilder();
			// Any nonzero status counts as online; only 0 is offline.
			if (streamInfo.getStatus() != 0) {
				sb = new StringBuilder();
				sb2 = sb2.append(sb.append(audio.getString(R.string.metadata_status_online)).append(lineSep).toString());
			} else {
				sb = new StringBuilder();
				sb2 = sb2.append(sb.append(audio.getString(R.string.metadata_status_offline)).append(lineSep).toString());
			}
			sb = new StringBuilder();
			// Current and unique listeners share one line, then peak and maximum listeners each
			// get their own, every line ending with the separator.
			sb2 = sb2.append(sb.append(audio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())})).append(lineSep).toString()).append(new StringBuilder().append(audio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.getPeakListeners())})).append(lineSep).toString()).append(new StringBuilder().append(audio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.getMaxListeners())})).append(lineSep).toString());
			sb = new StringBuilder();
			// Bitrate comes last, with no separator after it.
			audio.trackInfoShoutcast = sb2.append(sb.append(audio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.getBitrate())})).toString()).toString();
		}
		// Stream metadata has no artist, album or year, so these are emptied in both branches.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);
	}
}
