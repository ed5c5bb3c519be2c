package com.mivorio.dev378700.app443083;

final class Audio56312ClearInfoRunnable 
	implements Runnable
{
	final Audio56316 this$0;
	final AudioItem item;

	Audio56312ClearInfoRunnable(Audio56316 audioPlayer, AudioItem item)
	{
		this$0 = audioPlayer;
		this.item = item;
	}

	/**
	 * Shows the item with only its title and description, clearing every other field an earlier track may
	 * have set.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.getTitle();
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.getDescription();
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
