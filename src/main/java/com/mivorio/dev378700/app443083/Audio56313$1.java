package com.mivorio.dev378700.app443083;

/**
 * Fills the activity's track-info fields from the loaded stream info, then shows dialog 2.
 */
final class Audio56313$1 implements 
		StreamInfoLoader.StreamInfoListener {

	private final AudioItem item;

	Audio56313$1(final Audio56313 activity2, AudioItem item) {
		super();
		this.activity = activity2;
		this.item = item;
	}
				
	/*
	 * handles the stream info loaded event
	 */
			
	@Override
	public final void onStreamInfoLoaded(
			StreamInfo streamInfo) {
		// The update task is stopped before the fields are overwritten and restarted after they
		// are set.
		activity.removeDialog(3);
		activity.stopTrackInfoUpdateTask();
		// Null and the StreamInfo.empty() instance both fall back to the item title, and the
		// stream text is cleared. The empty() case is matched by identity.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String crlf = System.getProperty("line.separator");
			if (streamInfo.getCurrentSong().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + crlf + crlf + streamInfo.getCurrentSong();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// Any nonzero status selects the online string.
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
		activity.trackSubtitle = item.getDescription();
		activity.startTrackInfoUpdateTask();
		activity.showingTrackInfo = true;
		activity.registerListForContextMenu();
		activity.showDialog(2);										
	}

	private final Audio56313 activity;
}
