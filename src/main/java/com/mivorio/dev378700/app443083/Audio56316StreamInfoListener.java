/*
 * Stream-metadata callback for an Audio56316. After removing dialog 3 and clearing
 * gettingTrackInfo, it fills the title and a status block from the StreamInfo, blanks the tag
 * fields and takes the description from the item. Only then does it release trackInfoTask and open
 * dialog 2.
 */
package com.mivorio.dev378700.app443083;

//Track Information Callback
final class Audio56316StreamInfoListener implements MetadataFetcher.StreamInfoListener {

	final Audio56316 activity;
	final AudioItem item;

	Audio56316StreamInfoListener(Audio56316 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		activity.removeDialog(3);
		// Load metadata for the current track for display purposes
		activity.gettingTrackInfo = null;
		// Only a non-null result that is not the StreamInfo.empty() instance, compared by
		// reference, gets a song title and status block.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator +
						info.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			
			// Shoutcast information
			StringBuilder sbIceCast = new StringBuilder();
			// The one variable, status, is reused for each formatted line before it is appended; a
			// nonzero status selects the online string.
			String status = activity.getString(info.getStatus() != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline);
			sbIceCast.append(status).append(lineSeparator);
			status = activity.getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.getCurrentListeners()),
					Integer.valueOf(info.getUniqueListeners()));
			sbIceCast.append(status).append(lineSeparator);
			status = activity.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.getPeakListeners()));
			sbIceCast.append(status).append(lineSeparator);
			status = activity.getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.getMaxListeners()));
			sbIceCast.append(status).append(lineSeparator);
			status = activity.getString(R.string.metadata_bitrate,
					Integer.valueOf(info.getBitrate()));
			// The bitrate line is appended last without a separator, so the block has five lines
			// and no trailing newline.
			sbIceCast.append(status);
			
			activity.trackInfoShoutcast = sbIceCast.toString();
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription =
				item.getDescription();

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}
}
