package com.mivorio.dev378700.app443083;

/**
 * Stream-info callback. It rebuilds the info fields of this$0 for a stream item, then shows dialog
 * 2.
 */
final class Audio56318StreamInfoListener
	implements MetadataFetcher.StreamInfoListener
{
	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		this$0.removeDialog(3);
		this$0.gettingTrackInfo = null;
		// Compared by reference, so only the exact instance returned by StreamInfo.empty() counts
		// as empty.
		if(streaminfo == null || streaminfo == StreamInfo.empty())
		{
			this$0.trackInfoTitle = item.getDescription();
			this$0.trackInfoShoutcast = "";
		} else
		{
			String s = System.getProperty("line.separator");
			// Two separators leave a blank line between the item's description and the stream's
			// description.
			if(streaminfo.getSongTitle().length() > 0)
				this$0.trackInfoTitle = (new StringBuilder()).append(item.getDescription()).append(s).append(s).append(streaminfo.getSongTitle()).toString();
			else
				this$0.trackInfoTitle = item.getDescription();
			// A non-zero status reads as online. Each statistic goes on its own line.
			this$0.trackInfoShoutcast = (new StringBuilder()).append(this$0.getString(streaminfo.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s).append(this$0.getString(R.string.metadata_current_listeners, new Object[] {
				Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
			})).append(s).append(this$0.getString(R.string.metadata_peak_listeners, new Object[] {
				Integer.valueOf(streaminfo.getPeakListeners())
			})).append(s).append(this$0.getString(R.string.metadata_max_listeners, new Object[] {
				Integer.valueOf(streaminfo.getMaxListeners())
			})).append(s).append(this$0.getString(R.string.metadata_bitrate, new Object[] {
				Integer.valueOf(streaminfo.getBitrate())
			})).toString();
		}
		// Streams give no track fields, so these are cleared instead of keeping values from an
		// earlier item.
		this$0.trackInfoArtist = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoDescription = item.getDescription();
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoTask = null;
		this$0.showDialog(2);
	}

	Audio56318StreamInfoListener(Audio56316 audio56318, AudioItem audioitem)
	{
		super();
		this$0 = audio56318;
		item = audioitem;
	}
	final Audio56316 this$0;
	final AudioItem item;
}
