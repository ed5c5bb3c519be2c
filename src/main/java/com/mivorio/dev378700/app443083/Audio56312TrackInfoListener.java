package com.mivorio.dev378700.app443083;

final class Audio56312TrackInfoListener 
	implements TrackInfoListener
{
	final Audio56316 this$0;
	final AudioItem item;
	
	Audio56312TrackInfoListener(Audio56316 audioPlayer, AudioItem item)
	{
		this$0 = audioPlayer;
		this.item = item;
	}
	
	/**
	 * A null TrackInfo clears artist, album and year, so values from an earlier track do not stay
	 * on display.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = item.getTitle();
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.getArtist();
			this$0.trackInfoAlbum = trackInfo.getAlbum();
			this$0.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.getDescription();
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoTask = null;
		this$0.showDialog(2);
	}
}
