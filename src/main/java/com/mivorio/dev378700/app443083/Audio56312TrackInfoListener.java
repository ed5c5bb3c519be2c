/*
 * Takes the result of a tag load for one item and copies it into the Audio56316 activity's shared
 * track-info fields, then shows dialog 2 in place of dialog 3. Title and description always come
 * from the item, and only artist, album and year come from the TrackInfo. Nulling gettingTrackInfo
 * and trackInfoTask marks the load as finished.
 */
package com.mivorio.dev378700.app443083;

final class Audio56312TrackInfoListener 
	implements TrackInfoListener
{
	final Audio56316 activity;
	final AudioItem item;
	
	Audio56312TrackInfoListener(Audio56316 audioPlayer, AudioItem item)
	{
		activity = audioPlayer;
		this.item = item;
	}
	
	/**
	 * A null TrackInfo clears artist, album and year, so values from an earlier track do not stay
	 * on display.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.getTitle();
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoAlbum = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared because this path shows tags, not stream metadata.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}
}
