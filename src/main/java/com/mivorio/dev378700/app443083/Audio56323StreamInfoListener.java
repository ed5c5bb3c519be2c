package com.mivorio.dev378700.app443083;

/**
 * Listener for the completion of stream meta-data fetch operations.
 */
final class Audio56323StreamInfoListener implements MetadataFetcher.StreamInfoListener {

	private final Audio56316 activity;
	private final AudioItem item;

	/**
	 * Default constructor
	 * @param activity the activity showing the meta-data.
	 * @param item the AudioItem that was requested (and currently playing).
	 */
	Audio56323StreamInfoListener(Audio56316 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.removeDialog(3);
		activity.gettingTrackInfo = null;
		// Reference comparison: the object from StreamInfo.empty() counts as no data and falls
		// back to the title only, with empty stream info.
		if(streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			// getSongTitle() must not be null. When non-empty, the song goes below the item title
			// after a blank line.
			if(streamInfo.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + lineSep + lineSep + streamInfo.getSongTitle();
			}
			else {
				activity.trackInfoTitle = item.getTitle();
			}
			StringBuilder streamInfoBuilder = new StringBuilder();
			int status = streamInfo.getStatus();
			// Any nonzero status shows as online.
			if(status != 0) {
				streamInfoBuilder.append(activity.getString(R.string.metadata_status_online));
			}
			else {
				streamInfoBuilder.append(activity.getString(R.string.metadata_status_offline));
			}
			streamInfoBuilder.append(lineSep);
			int currentListenerCount = streamInfo.getCurrentListeners();
			int totalListenerCount = streamInfo.getUniqueListeners();
			// One string takes two arguments, current then total listeners.
			streamInfoBuilder.append(activity.getString(R.string.metadata_current_listeners, currentListenerCount, totalListenerCount));
			streamInfoBuilder.append(lineSep);
			int peakListenerCount = streamInfo.getPeakListeners();
			streamInfoBuilder.append(activity.getString(R.string.metadata_peak_listeners, peakListenerCount));
			streamInfoBuilder.append(lineSep);
			int maxListenerCount = streamInfo.getMaxListeners();
			streamInfoBuilder.append(activity.getString(R.string.metadata_max_listeners, maxListenerCount));
			streamInfoBuilder.append(lineSep);
			int bitrateKbps = streamInfo.getBitrate();
			streamInfoBuilder.append(activity.getString(R.string.metadata_bitrate, bitrateKbps));
			activity.trackInfoShoutcast = streamInfoBuilder.toString();
		}
		else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// Stream info has no artist, year or album, so they are cleared. The description always
		// comes from the item.
		activity.trackInfoArtist = "";
		activity.trackInfoYear = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoDescription = item.getDescription();
		// All fields are set before the scroll is reset and the dialog is shown.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}
}
