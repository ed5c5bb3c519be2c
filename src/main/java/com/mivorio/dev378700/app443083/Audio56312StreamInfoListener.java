/*
 * Stream-metadata callback for an Audio56316. It removes dialog 3, clears gettingTrackInfo, and
 * builds the title and a five-line status block from the StreamInfo. It then blanks the tag
 * fields, sets showingTrackInfo and opens dialog 2. The item supplies the base title and the
 * description.
 */
package com.mivorio.dev378700.app443083;

final class Audio56312StreamInfoListener 
	implements MetadataFetcher.StreamInfoListener 
{
	final Audio56316 activity;
	final AudioItem item;
	
	Audio56312StreamInfoListener(Audio56316 audioPlayer, AudioItem item)
	{
		activity = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo)
	{
		activity.removeDialog(3);
		activity.gettingTrackInfo = null;
		// A null result, or the shared StreamInfo.empty() instance matched by reference, leaves
		// just the item title and no status block.
		if (streamInfo == null || streamInfo == StreamInfo.empty())
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		else
		{
			String newline = System.getProperty("line.separator");
			// With a song title the two parts are split by a blank line: "Radio X" and "Song Y"
			// show as "Radio X", an empty line, then "Song Y".
			if (streamInfo.getSongTitle().length() > 0)
				activity.trackInfoTitle = item.getTitle() + newline + newline + streamInfo.getSongTitle();
			else
				activity.trackInfoTitle = item.getTitle();
			
			// Any nonzero status reads as online and zero as offline. Current and unique
			// listeners, peak, max and bitrate follow, one per line, with no trailing separator.
			activity.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + newline + activity.getString(R.string.metadata_current_listeners, new Object[] {
	            Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())
	        }) + newline + activity.getString(R.string.metadata_peak_listeners, new Object[] {
	            Integer.valueOf(streamInfo.getPeakListeners())
	        }) + newline + activity.getString(R.string.metadata_max_listeners, new Object[] {
	            Integer.valueOf(streamInfo.getMaxListeners())
	        }) + newline + activity.getString(R.string.metadata_bitrate, new Object[] {
	            Integer.valueOf(streamInfo.getBitrate())
	        });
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
}
