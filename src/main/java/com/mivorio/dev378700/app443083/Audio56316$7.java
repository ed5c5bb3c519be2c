package com.mivorio.dev378700.app443083;

// Track Information callback
final class Audio56316$7 implements TrackInfoCallback {
	
	final Audio56316 activity;
	final AudioItem item;

	Audio56316$7(Audio56316 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadataLoaded(TrackInfo trackInfo) {

		activity.removeDialog(3);

		// Load metadata for the current track for display purposes
		Audio56316.resetTrackFields(activity);
		activity.trackInfoTitle =
    			item.getTitle();
		// A null trackInfo leaves these fields empty rather than null.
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

		Audio56316.refreshTrackDisplay(activity);
		activity.trackInfoLoaded = true;

    	// Show the information dialog
		Audio56316.updatePlaybackState(activity);
		// Shown last so the dialog is built from the fields set above.
		activity.showDialog(2);
	}
}
