/*
 * When run, this closes dialog 3 and clears both pending-fetch references on the activity. It
 * blanks artist, year, album and stream text, then shows dialog 2 with the scroll reset.
 */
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
		activity.removeDialog(3);
		activity.gettingTrackInfo = null;
		activity.trackInfoTask = null;
		// Both the title and the description come from item.getDescription().
		activity.trackInfoTitle = item.getDescription();
		activity.trackInfoArtist = "";
		activity.trackInfoYear = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio56318ClearInfoRunnable(Audio56316 audio, AudioItem audioitem)
	{
		super();
		activity = audio;
		item = audioitem;
	}
	final Audio56316 activity;
	final AudioItem item;
}
