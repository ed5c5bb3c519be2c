package com.mivorio.dev378700.app443083;

final class Audio56312$7 
	implements TrackInfoListener
{
	final Audio56312 this$0;
	final AudioItem item;
	
	Audio56312$7(Audio56312 audioPlayer, AudioItem item)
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
		Audio56312.access$4400(this$0);
		this$0.trackText = item.getTitle();
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.getArtist();
			this$0.trackAlbum = trackInfo.getAlbum();
			this$0.trackYear = trackInfo.getYear();
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.streamInfoText = "";
		this$0.trackType = item.getType();
		Audio56312.access$4800(this$0);
		this$0.showingTrackInfo = true;
		Audio56312.access$5100(this$0);
		this$0.showDialog(2);
	}
}
