/*
 * Receives a stream-info result and fills the activity's track-info fields: the song title is
 * joined to the item title, and status, listener counts and bitrate go into trackInfoShoutcast as
 * separate lines. A null or empty result keeps only the item title and clears the stream text.
 * Dialog 3 is removed first and dialog 2 shown last.
 */
package com.mivorio.dev378700.app443083;

final class Audio56319StreamInfoListener implements MetadataFetcher.StreamInfoListener {
	Audio56319StreamInfoListener(Audio56316 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
	
	final Audio56316 outer;
	final private AudioItem item;
	
	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		this.outer.removeDialog(3);
		
		this.outer.gettingTrackInfo = null;
		// The empty sentinel is compared by identity and treated like null.
		if ((info != null) && (info != StreamInfo.empty())) {
			int streamStatus = info.getStatus();
			String songTitle = info.getSongTitle();
			int currentListeners = info.getCurrentListeners();
			int uniqueListeners = info.getUniqueListeners();
			int peakListeners = info.getPeakListeners();
			int maxListeners = info.getMaxListeners();
			int bitrate = info.getBitrate();
			
			String lineSeparator = System.getProperty("line.separator");
			StringBuilder builder = new StringBuilder();
			if (songTitle.length() > 0) {
				// With item title "Radio" and song "Song" the result is "Radio", two line
				// separators, then "Song".
				this.outer.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + songTitle;
			}
			else {
				this.outer.trackInfoTitle = this.item.getTitle();
			}
			// A status of 0 means offline; any other value means online.
			builder.append(streamStatus == 0 ? this.outer.getString(R.string.metadata_status_offline) : this.outer.getString(R.string.metadata_status_online));
	      
			// The current-listener line is formatted with two arguments, current then unique.
			builder.append(lineSeparator).append(this.outer.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(currentListeners), Integer.valueOf(uniqueListeners) }));
			builder.append(lineSeparator).append(this.outer.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(peakListeners) }));
			builder.append(lineSeparator).append(this.outer.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(maxListeners) }));
			builder.append(lineSeparator).append(this.outer.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(bitrate) }));
			this.outer.trackInfoShoutcast = builder.toString();
		} else {
			this.outer.trackInfoTitle = this.item.getTitle();
			this.outer.trackInfoShoutcast = "";
		}
		
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoDescription = this.item.getDescription();
		
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// Cleared with gettingTrackInfo so no request counts as pending once the dialog shows.
		this.outer.trackInfoTask = null;
		this.outer.showDialog(2);
	}
}
