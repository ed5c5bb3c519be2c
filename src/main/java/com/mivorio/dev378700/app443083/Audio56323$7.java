package com.mivorio.dev378700.app443083;

/**
 * Listener for the completion of track meta-data fetch operations.
 */
final class Audio56323$7 implements TrackInfoListener {

	private final Audio56323 activity;
	private final AudioItem item;

	/**
	 * Default constructor.
	 * @param activity the activity showing the meta-data.
	 * @param item the AudioItem currently being played.
	 */
	Audio56323$7(Audio56323 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.cancelPending();
		activity.metadataTitle = item.getTitle();
		// With no track info, artist, song and album are blanked. Non-null track info values are
		// copied as returned.
		if(trackInfo != null) {
			activity.metadataArtist = trackInfo.getArtist();
			activity.metadataSong = trackInfo.getSong();
			activity.metadataAlbum = trackInfo.getAlbum();
		}
		else {
			activity.metadataArtist = "";
			activity.metadataSong = "";
			activity.metadataAlbum = "";
		}
		// Stream info is cleared so nothing from an earlier stream fetch is shown.
		activity.metadataStreamInfo = "";
		activity.metadataDescription = item.getDescription();
		activity.updateMetadata();
		activity.metadataLoaded = true;
		activity.resetMetadataFetch();
		activity.showDialog(2);
	}
}
