/*
 * Copies a finished tag load for one item into the Audio56313 activity's shared fields and shows
 * dialog 2 in place of dialog 3. Title and description always come from the item, and the
 * TrackInfo supplies only artist, album and year.
 */
package com.mivorio.dev378700.app443083;

final class Audio56313TrackInfoListener implements 
				TrackInfoListener {

	private final AudioItem item;

	Audio56313TrackInfoListener(final Audio56313 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
			
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// Same order as the other handlers: clear the pending item, set the fields, reset the
		// scroll, then show dialog 2.
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.getTitle();
		// A null result blanks the tag fields so values from an earlier track do not stay on
		// display.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoAlbum = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);										
	}
	
	private final Audio56313 activity;
}
