/*
 * Runnable that fills the activity's track-info fields from the item alone, clearing artist, year,
 * album and stream text, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev378700.app443083;

final class Audio56319ClearInfoRunnable implements Runnable {
	Audio56319ClearInfoRunnable(Audio56316 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
	
	final Audio56316 outer;
	final private AudioItem item;
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);

		// Clearing both references marks no fetch as running.
		this.outer.gettingTrackInfo = null;
		this.outer.trackInfoTask = null;
		this.outer.trackInfoTitle = item.getTitle();
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.getDescription();
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
