/*
 * Tag callback for an Audio56316. It removes dialog 3, clears gettingTrackInfo and keeps the
 * item's title and description. Artist, album and year are copied from the TrackInfo, or blanked
 * when it is null. It then empties the status block, resets the scroll, sets showingTrackInfo and
 * releases trackInfoTask before opening dialog 2.
 */
package com.mivorio.dev378700.app443083;

// Track Information callback
final class Audio56316TrackInfoListener implements TrackInfoListener {
	
	final Audio56316 activity;
	final AudioItem item;

	Audio56316TrackInfoListener(Audio56316 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(3);

		// Load metadata for the current track for display purposes
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle =
    			item.getTitle();
		// A null TrackInfo still opens dialog 2, just without tags.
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
		activity.trackInfoDescription =
    			item.getDescription();

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

    	// Show the information dialog
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}
}
