/*
 * Turns a stream's metadata into the activity's track-info title and stream text for one item,
 * empties artist, album and year, and shows dialog 2. Null or the object returned by empty() means
 * no metadata.
 */
package com.mivorio.dev378700.app443083;

final class Audio56328StreamInfoListener implements MetadataFetcher.StreamInfoListener {

	final Audio56316 owner;
	final AudioItem item;

	Audio56328StreamInfoListener(final Audio56316 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.removeDialog(3);
		owner.gettingTrackInfo = null;
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {
			// couldn't grab the stream info
			owner.trackInfoTitle = item.getTitle();
			owner.trackInfoShoutcast = "";
		} else {
			final String lineSep = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				// Item title "Radio" and song "Song" give "Radio", two line separators, then
				// "Song"; an empty song title leaves the item's title alone.
				owner.trackInfoTitle = item.getTitle() + lineSep + lineSep + streamInfo.getSongTitle();
			} else {
				owner.trackInfoTitle = item.getTitle();
			}
			// Five lines joined by the separator: online or offline (any nonzero status is
			// online), current and unique listeners, peak, maximum, then bitrate, with nothing
			// after the last.
			owner.trackInfoShoutcast = ((streamInfo.getStatus() != 0)
				? owner.getString(R.string.metadata_status_online)
				: owner.getString(R.string.metadata_status_offline)) + lineSep + owner.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + lineSep + owner.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + lineSep + owner.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + lineSep + owner.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
		}
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoDescription = item.getDescription();
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}

}
