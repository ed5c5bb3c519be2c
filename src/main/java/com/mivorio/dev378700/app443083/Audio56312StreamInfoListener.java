package com.mivorio.dev378700.app443083;

final class Audio56312StreamInfoListener 
	implements MetadataFetcher.StreamInfoListener 
{
	final Audio56316 this$0;
	final AudioItem item;
	
	Audio56312StreamInfoListener(Audio56316 audioPlayer, AudioItem item)
	{
		this$0 = audioPlayer;
		this.item = item;
	}
	
	/**
	 * Fills the track fields from stream metadata, then shows dialog 2.
	 */
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo)
	{
		this$0.removeDialog(3);
		this$0.gettingTrackInfo = null;
		// An absent or empty StreamInfo leaves only the item title and no stream text.
		if (streamInfo == null || streamInfo == StreamInfo.empty())
		{
			this$0.trackInfoTitle = item.getTitle();
			this$0.trackInfoShoutcast = "";
		}
		else
		{
			String newline = System.getProperty("line.separator");
			// A non-empty stream title goes below the item title, after a blank line.
			if (streamInfo.getSongTitle().length() > 0)
				this$0.trackInfoTitle = item.getTitle() + newline + newline + streamInfo.getSongTitle();
			else
				this$0.trackInfoTitle = item.getTitle();
			
			// Any non-zero stream status counts as online. Listener counts and bitrate each get
			// their own line from formatted string resources.
			this$0.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? this$0.getString(R.string.metadata_status_online) : this$0.getString(R.string.metadata_status_offline)) + newline + this$0.getString(R.string.metadata_current_listeners, new Object[] {
	            Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())
	        }) + newline + this$0.getString(R.string.metadata_peak_listeners, new Object[] {
	            Integer.valueOf(streamInfo.getPeakListeners())
	        }) + newline + this$0.getString(R.string.metadata_max_listeners, new Object[] {
	            Integer.valueOf(streamInfo.getMaxListeners())
	        }) + newline + this$0.getString(R.string.metadata_bitrate, new Object[] {
	            Integer.valueOf(streamInfo.getBitrate())
	        });
		}
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoDescription = item.getDescription();
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoTask = null;
		this$0.showDialog(2);
	}
}
