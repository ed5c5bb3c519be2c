package com.mivorio.dev378700.app443083;

	/**
	 * Listens for the result of fetching the shoutcast information for the
	 * selected item and shows the track info dialog.
	 */
	final class Audio56325StreamInfoListener implements MetadataFetcher.StreamInfoListener
	{
		// Hold a reference to the Audio56325 instance which started this task
		private final Audio56325 audio;
		Audio56325StreamInfoListener(Audio56325 audio, AudioItem audioItem)
		{
			this.audio = audio;
			this.audioItem = audioItem;
		}
		
		private final AudioItem audioItem;


		@Override
		public final void onStreamInfo(StreamInfo streamInfo)
		{
			// Remove the progress dialog
			audio.removeDialog(3);
			audio.gettingTrackInfoItem = null;
			// The identity check matches only the instance returned by empty(), not an equal one.
			if(streamInfo == null || streamInfo == StreamInfo.empty()) 
			{
				// Set the track title to the title of the audio item
				audio.trackInfoTitle = audioItem.getTitle();
				// There is no shoutcast information
				audio.trackInfoShoutcast = "";
			} 
			else 
			{
				final String crlf = System.getProperty("line.separator");
				// An empty song title leaves only the item's own title.
				if(streamInfo.getSongTitle().length() > 0) 
				{
					// Set the track title to the title of the audio item
					// with the title from the information
					audio.trackInfoTitle = audioItem.getTitle() + crlf + (crlf + streamInfo.getSongTitle());
				}
				else
				{
					// Set the track title to the title of the audio item
					audio.trackInfoTitle = audioItem.getTitle();
				}
				// A nonzero stream status counts as online. Each statistic goes on its own line,
				// joined by the platform line separator.
				audio.trackInfoShoutcast = 
						(streamInfo.getStatus() != 0 ? 
								audio.getString(R.string.metadata_status_online)
								: audio.getString(R.string.metadata_status_offline)
						) +
						crlf + audio.getString(R.string.metadata_current_listeners, 
							Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())) +
						crlf + audio.getString(R.string.metadata_peak_listeners, 
								Integer.valueOf(streamInfo.getPeakListeners())) +
						crlf + audio.getString(R.string.metadata_max_listeners, 
								Integer.valueOf(streamInfo.getMaxListeners())) +
						crlf + audio.getString(R.string.metadata_bitrate, 
								Integer.valueOf(streamInfo.getBitrate()));
			}
			// These fields are shared with other track info paths, so they are cleared here so no
			// values from an earlier track appear.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoDescription = audioItem.getDescription();
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.trackInfoTask = null;
			audio.showDialog(2);
		}
	}
