package com.mivorio.dev378700.app443083;

/**
 * Track-info callback. It fills artist, title and album for this$0, then shows dialog 2.
 */
final class Audio56318TrackInfoListener
	implements TrackInfoListener
{
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = item.getDescription();
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.getArtist();
			this$0.trackInfoYear = trackinfo.getYear();
			this$0.trackInfoAlbum = trackinfo.getAlbum();
		} else
		{
			// Empty strings, not null, when no track info arrived.
			this$0.trackInfoArtist = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoAlbum = "";
		}
		// Cleared because this path shows track fields, not stream statistics.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.getDescription();
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoTask = null;
		this$0.showDialog(2);
	}

	Audio56318TrackInfoListener(Audio56316 audio56318, AudioItem audioitem)
	{
		super();
		this$0 = audio56318;
		item = audioitem;
	}
	final Audio56316 this$0;
	final AudioItem item;
}
