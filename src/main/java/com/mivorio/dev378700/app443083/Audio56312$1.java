package com.mivorio.dev378700.app443083;

final class Audio56312$1 
	implements MetadataFetcher.StreamInfoListener 
{
	final Audio56312 this$0;
	final AudioItem item;
	
	Audio56312$1(Audio56312 audioPlayer, AudioItem item)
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
		Audio56312.access$4400(this$0);
		// An absent or empty StreamInfo leaves only the item title and no stream text.
		if (streamInfo == null || streamInfo == StreamInfo.getEmpty())
		{
			this$0.trackText = item.getTitle();
			this$0.streamInfoText = "";
		}
		else
		{
			String newline = System.getProperty("line.separator");
			// A non-empty stream title goes below the item title, after a blank line.
			if (streamInfo.getStreamTitle().length() > 0)
				this$0.trackText = item.getTitle() + newline + newline + streamInfo.getStreamTitle();
			else
				this$0.trackText = item.getTitle();
			
			// Any non-zero stream status counts as online. Listener counts and bitrate each get
			// their own line from formatted string resources.
			this$0.streamInfoText = (streamInfo.getStreamStatus() != 0 ? this$0.getString(R.string.metadata_status_online) : this$0.getString(R.string.metadata_status_offline)) + newline + this$0.getString(R.string.metadata_current_listeners, new Object[] {
	            Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())
	        }) + newline + this$0.getString(R.string.metadata_peak_listeners, new Object[] {
	            Integer.valueOf(streamInfo.getPeakListeners())
	        }) + newline + this$0.getString(R.string.metadata_max_listeners, new Object[] {
	            Integer.valueOf(streamInfo.getMaxListeners())
	        }) + newline + this$0.getString(R.string.metadata_bitrate, new Object[] {
	            Integer.valueOf(streamInfo.getBitrate())
	        });
		}
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackType = item.getType();
		Audio56312.access$4800(this$0);
		this$0.showingTrackInfo = true;
		Audio56312.access$5100(this$0);
		this$0.showDialog(2);
	}
}
