/*
 * Stream-metadata callback for an Audio56316. It removes dialog 3, clears gettingTrackInfo, and
 * builds the title plus a status block when the result is real. It then sets the shared fields and
 * releases trackInfoTask just before opening dialog 2.
 */
package com.mivorio.dev378700.app443083;

final class Audio56314StreamInfoListener implements MetadataFetcher.StreamInfoListener {
	final Audio56316 audio;
	final AudioItem item;

	Audio56314StreamInfoListener(Audio56316 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.removeDialog(3);
		audio.gettingTrackInfo = null;
		// Null, or the StreamInfo.empty() instance compared by reference, gives the bare item
		// title and an empty status block.
		if (streamInfo == null
				|| streamInfo == StreamInfo.empty()) {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is appended after a blank line, so item "Radio X" playing
			// "Song Y" shows the two as separate paragraphs.
			if (streamInfo.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}
			// Five lines are built: online or offline from a nonzero or zero status, then current
			// and unique listeners, peak, max and bitrate. Only the bitrate line has no separator
			// after it.
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(streamInfo.getStatus() != 0
							? audio.getString(R.string.metadata_status_online)
							: audio.getString(R.string.metadata_status_offline)).append(lineSeparator);
			stringBuilder.append(audio.getString(R.string.metadata_current_listeners,
							new Object[]{Integer.valueOf(streamInfo.getCurrentListeners()),
									Integer.valueOf(streamInfo.getUniqueListeners())}
					)).append(lineSeparator);
			stringBuilder.append(audio.getString(R.string.metadata_peak_listeners,
							new Object[]{Integer.valueOf(streamInfo.getPeakListeners())}
					)).append(lineSeparator);
			stringBuilder.append(audio.getString(R.string.metadata_max_listeners,
							new Object[]{Integer.valueOf(streamInfo.getMaxListeners())}
					)).append(lineSeparator);
			stringBuilder.append(audio.getString(R.string.metadata_bitrate,
							new Object[]{Integer.valueOf(streamInfo.getBitrate())}
					));
			audio.trackInfoShoutcast = stringBuilder.toString();
		}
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
