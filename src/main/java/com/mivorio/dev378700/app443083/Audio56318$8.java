package com.mivorio.dev378700.app443083;

/**
 * Fallback that shows only the item's own description and extra, with no fetched details.
 */
final class Audio56318$8
	implements Runnable
{
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio56318.resetTrackInfo(this$0);
		Audio56318.cancelFetch(this$0);
		this$0.infoText = item.getDescription();
		this$0.artist = "";
		this$0.title = "";
		this$0.album = "";
		this$0.streamInfoText = "";
		this$0.extra = item.getDescription();
		Audio56318.prepareInfoFields(this$0);
		this$0.infoLoaded = true;
		this$0.showDialog(2);
	}

	Audio56318$8(Audio56318 audio56318, AudioItem audioitem)
	{
		super();
		this$0 = audio56318;
		item = audioitem;
	}
	final Audio56318 this$0;
	final AudioItem item;
}
