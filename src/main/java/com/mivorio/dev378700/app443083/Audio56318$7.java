package com.mivorio.dev378700.app443083;

/**
 * Track-info callback. It fills artist, title and album for this$0, then shows dialog 2.
 */
final class Audio56318$7
	implements TrackInfoListener
{
	@Override
	public final void onTrackInfoReceived(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio56318.resetTrackInfo(this$0);
		this$0.infoText = item.getDescription();
		if(trackinfo != null)
		{
			this$0.artist = trackinfo.getArtist();
			this$0.title = trackinfo.getTitle();
			this$0.album = trackinfo.getAlbum();
		} else
		{
			// Empty strings, not null, when no track info arrived.
			this$0.artist = "";
			this$0.title = "";
			this$0.album = "";
		}
		// Cleared because this path shows track fields, not stream statistics.
		this$0.streamInfoText = "";
		this$0.extra = item.getDescription();
		Audio56318.prepareInfoFields(this$0);
		this$0.infoLoaded = true;
		Audio56318.cancelFetch(this$0);
		this$0.showDialog(2);
	}

	Audio56318$7(Audio56318 audio56318, AudioItem audioitem)
	{
		super();
		this$0 = audio56318;
		item = audioitem;
	}
	final Audio56318 this$0;
	final AudioItem item;
}
