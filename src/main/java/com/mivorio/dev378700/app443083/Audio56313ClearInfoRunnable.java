/*
 * Used when no metadata is loaded. It releases the pending item and task on the Audio56313
 * activity, resets the shared track-info fields to the item's title and description alone, and
 * then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev378700.app443083;

final class Audio56313ClearInfoRunnable implements Runnable {
	private final AudioItem item;

	Audio56313ClearInfoRunnable(
			final Audio56313 activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Shows only the item's title and subtitle, with every other track-info field cleared.
	 */
	public void run() {
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	private final Audio56313 activity;
	

}
