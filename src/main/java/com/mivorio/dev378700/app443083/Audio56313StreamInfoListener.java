/*
 * Stream-metadata callback for an Audio56313. It clears pendingTrackItem rather than
 * gettingTrackInfo. It fills the same track fields as the Audio56316 listeners: the title with the
 * current song when known, a status block, blank artist, album and year, and the item's
 * description, with the scroll at the top. Last, it releases trackInfoTask and opens dialog 2.
 */
package com.mivorio.dev378700.app443083;

final class Audio56313StreamInfoListener implements 
		MetadataFetcher.StreamInfoListener {

	private final AudioItem item;

	/**
	 * The activity field is declared at the end of the class; Java lets the constructor assign it
	 * wherever it is declared.
	 */
	Audio56313StreamInfoListener(final Audio56313 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
				
	/*
	 * handles the stream info loaded event
	 */
			
	@Override
	public final void onStreamInfo(
			StreamInfo streamInfo) {
		// The pending item is cleared before the fields are overwritten and the scroll reset after they
		// are set.
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String crlf = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + crlf + crlf + streamInfo.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// The int counts are passed straight to getString and boxed automatically; the block
			// ends with the bitrate line and has no trailing separator.
			activity.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + crlf +  
					activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + crlf + 
					activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + crlf + 
					activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + crlf + 
					activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);										
	}

	private final Audio56313 activity;
}
