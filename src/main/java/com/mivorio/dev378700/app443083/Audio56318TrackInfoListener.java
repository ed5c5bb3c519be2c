/*
 * Copies artist, year and album from one track-info result onto the Audio56316, or blanks them
 * when the result is null, then shows dialog 2 in place of dialog 3. The title is taken from
 * item.getDescription(), as in the stream listener.
 */
package com.mivorio.dev378700.app443083;

/**
 * Track-info callback. It fills artist, title and album for activity, then shows dialog 2.
 */
final class Audio56318TrackInfoListener
	implements TrackInfoListener
{
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.getDescription();
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.getArtist();
			activity.trackInfoYear = trackinfo.getYear();
			activity.trackInfoAlbum = trackinfo.getAlbum();
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoYear = "";
			activity.trackInfoAlbum = "";
		}
		// Track results carry no stream stats, so the stats text is emptied.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}

	Audio56318TrackInfoListener(Audio56316 audio, AudioItem audioitem)
	{
		super();
		activity = audio;
		item = audioitem;
	}
	final Audio56316 activity;
	final AudioItem item;
}
