package com.mivorio.dev378700.app443083;

/**
 * Listener for the completion of track meta-data fetch operations.
 */
final class Audio56323TrackInfoListener implements TrackInfoListener {

	private final Audio56316 activity;
	private final AudioItem item;

	/**
	 * Default constructor.
	 * @param activity the activity showing the meta-data.
	 * @param item the AudioItem currently being played.
	 */
	Audio56323TrackInfoListener(Audio56316 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.getTitle();
		// With no track info, artist, year and album are blanked. Non-null track info values are
		// copied as returned.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoYear = trackInfo.getYear();
			activity.trackInfoAlbum = trackInfo.getAlbum();
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoYear = "";
			activity.trackInfoAlbum = "";
		}
		// Stream info is cleared so nothing from an earlier stream fetch is shown.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}
}
