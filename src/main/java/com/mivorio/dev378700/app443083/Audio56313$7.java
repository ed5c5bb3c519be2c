package com.mivorio.dev378700.app443083;

final class Audio56313$7 implements 
				TrackInfoListener {

	private final AudioItem item;

	Audio56313$7(final Audio56313 activity2, AudioItem item) {
		super();
		this.activity = activity2;
		this.item = item;
	}
			
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// Same order as the other handlers: stop the update task, set the fields, restart the
		// task, then show dialog 2.
		activity.stopTrackInfoUpdateTask();
		activity.trackInfoTitle = item.getTitle();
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
		activity.trackSubtitle = item.getDescription();
		activity.startTrackInfoUpdateTask();
		activity.showingTrackInfo = true;
		activity.registerListForContextMenu();
		activity.showDialog(2);										
	}
	
	private final Audio56313 activity;
}
