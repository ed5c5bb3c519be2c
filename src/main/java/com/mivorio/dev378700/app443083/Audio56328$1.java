package com.mivorio.dev378700.app443083;

final class Audio56328$1 implements StreamInfoFetcher.StreamInfoListener {

	final Audio56328 owner;
	final AudioItem item;

	Audio56328$1(final Audio56328 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfoReceived(StreamInfo streamInfo) {
		owner.removeDialog(3);
		Audio56328.access$4400(owner);
		// empty() is compared by identity, so only that exact instance or null counts as no info.
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {
			// couldn't grab the stream info
			owner.trackInfoTitle = item.getTitle();
			owner.trackInfoStreamDetails = "";
		} else {
			final String lineSep = System.getProperty("line.separator");
			// Example: item "Radio" with stream title "Song" gives "Radio", a blank line, then
			// "Song".
			if (streamInfo.getStreamTitle().length() > 0) {
				owner.trackInfoTitle = item.getTitle() + lineSep + lineSep + streamInfo.getStreamTitle();
			} else {
				owner.trackInfoTitle = item.getTitle();
			}
			// A non-zero status means online. Each field goes on its own line.
			owner.trackInfoStreamDetails = ((streamInfo.getStatus() != 0)
				? owner.getString(R.string.metadata_status_online)
				: owner.getString(R.string.metadata_status_offline)) + lineSep + owner.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + lineSep + owner.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + lineSep + owner.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + lineSep + owner.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
		}
		// Stream info has no artist, album or year, so these are cleared.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoDescription = item.getDescription();
		Audio56328.access$4800(owner);
		// All fields are set before showDialog(2) so the dialog reads complete data.
		owner.trackInfoReady = true;
		Audio56328.access$5100(owner);
		owner.showDialog(2);
	}

}
