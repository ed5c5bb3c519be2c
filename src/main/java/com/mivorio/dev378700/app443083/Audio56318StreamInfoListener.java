/*
 * Turns one stream-info result for one AudioItem into title and stats text on the Audio56316, and
 * blanks artist, year and album. In both branches the base title is item.getDescription(), so
 * trackInfoTitle and trackInfoDescription start from the same text.
 */
package com.mivorio.dev378700.app443083;

/**
 * Stream-info callback. It rebuilds the info fields of activity for a stream item, then shows dialog
 * 2.
 */
final class Audio56318StreamInfoListener
	implements MetadataFetcher.StreamInfoListener
{
	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		activity.removeDialog(3);
		activity.gettingTrackInfo = null;
		// The check is by reference, so only null or the exact StreamInfo.empty() instance counts
		// as no data; any other object builds the stats text, even if its values are empty.
		if(streaminfo == null || streaminfo == StreamInfo.empty())
		{
			activity.trackInfoTitle = item.getDescription();
			activity.trackInfoShoutcast = "";
		} else
		{
			String newline = System.getProperty("line.separator");
			// With a song title, the result is the description, two line separators, then the
			// song; for example "Jazz FM" and "Blue" give "Jazz FM", a blank line, then "Blue".
			if(streaminfo.getSongTitle().length() > 0)
				activity.trackInfoTitle = (new StringBuilder()).append(item.getDescription()).append(newline).append(newline).append(streaminfo.getSongTitle()).toString();
			else
				activity.trackInfoTitle = item.getDescription();
			// Status 0 gives the offline string and any other value gives online. Then come
			// current and unique listeners, peak, max and bitrate, one per line, each formatted by
			// getString.
			activity.trackInfoShoutcast = (new StringBuilder()).append(activity.getString(streaminfo.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline).append(activity.getString(R.string.metadata_current_listeners, new Object[] {
				Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
			})).append(newline).append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
				Integer.valueOf(streaminfo.getPeakListeners())
			})).append(newline).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
				Integer.valueOf(streaminfo.getMaxListeners())
			})).append(newline).append(activity.getString(R.string.metadata_bitrate, new Object[] {
				Integer.valueOf(streaminfo.getBitrate())
			})).toString();
		}
		activity.trackInfoArtist = "";
		activity.trackInfoYear = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}

	Audio56318StreamInfoListener(Audio56316 audio, AudioItem audioitem)
	{
		super();
		activity = audio;
		item = audioitem;
	}
	final Audio56316 activity;
	final AudioItem item;
}
