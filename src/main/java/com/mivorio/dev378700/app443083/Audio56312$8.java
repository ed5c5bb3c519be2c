package com.mivorio.dev378700.app443083;

final class Audio56312$8 
	implements Runnable
{
	final Audio56312 this$0;
	final AudioItem item;

	Audio56312$8(Audio56312 audioPlayer, AudioItem item)
	{
		this$0 = audioPlayer;
		this.item = item;
	}

	/**
	 * Shows the item with only its title and type, clearing every other field an earlier track may
	 * have set.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio56312.access$4400(this$0);
		Audio56312.access$5100(this$0);
		this$0.trackText = item.getTitle();
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.streamInfoText = "";
		this$0.trackType = item.getType();
		Audio56312.access$4800(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
