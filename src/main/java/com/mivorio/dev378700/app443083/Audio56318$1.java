package com.mivorio.dev378700.app443083;

/**
 * Stream-info callback. It rebuilds the info fields of this$0 for a stream item, then shows dialog
 * 2.
 */
final class Audio56318$1
	implements MetadataFetcher.StreamInfoListener
{
	@Override
	public final void onStreamInfoReceived(StreamInfo streaminfo)
	{
		this$0.removeDialog(3);
		Audio56318.resetTrackInfo(this$0);
		// Compared by reference, so only the exact instance returned by StreamInfo.empty() counts
		// as empty.
		if(streaminfo == null || streaminfo == StreamInfo.empty())
		{
			this$0.infoText = item.getDescription();
			this$0.streamInfoText = "";
		} else
		{
			String s = System.getProperty("line.separator");
			// Two separators leave a blank line between the item's description and the stream's
			// description.
			if(streaminfo.getDescription().length() > 0)
				this$0.infoText = (new StringBuilder()).append(item.getDescription()).append(s).append(s).append(streaminfo.getDescription()).toString();
			else
				this$0.infoText = item.getDescription();
			// A non-zero status reads as online. Each statistic goes on its own line.
			this$0.streamInfoText = (new StringBuilder()).append(this$0.getString(streaminfo.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s).append(this$0.getString(R.string.metadata_current_listeners, new Object[] {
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
		this$0.artist = "";
		this$0.title = "";
		this$0.album = "";
		this$0.extra = item.getDescription();
		Audio56318.prepareInfoFields(this$0);
		this$0.infoLoaded = true;
		Audio56318.cancelFetch(this$0);
		this$0.showDialog(2);
	}

	Audio56318$1(Audio56318 audio56318, AudioItem audioitem)
	{
		super();
		this$0 = audio56318;
		item = audioitem;
	}
	final Audio56318 this$0;
	final AudioItem item;
}
