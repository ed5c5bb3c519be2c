package com.mivorio.dev378700.app443083;

/**
 * Fallback that shows only the item's own description, with no fetched details.
 */
final class Audio56318ClearInfoRunnable
	implements Runnable
{
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.getDescription();
		this$0.trackInfoArtist = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.getDescription();
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio56318ClearInfoRunnable(Audio56316 audio56318, AudioItem audioitem)
	{
		super();
		this$0 = audio56318;
		item = audioitem;
	}
	final Audio56316 this$0;
	final AudioItem item;
}
