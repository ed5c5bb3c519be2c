package com.mivorio.dev378700.app443083;

final class Audio56312ClearInfoRunnable 
	implements Runnable
{
	final Audio56316 activity;
	final AudioItem item;

	Audio56312ClearInfoRunnable(Audio56316 audioPlayer, AudioItem item)
	{
		activity = audioPlayer;
		this.item = item;
	}

	/**
	 * Shows the item with only its title and description, clearing every other field an earlier track may
	 * have set.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.gettingTrackInfo = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
