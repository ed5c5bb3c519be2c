/*
 * Closes dialog 3, fills the owner's track info fields from the item's title and description with
 * artist, album, year and stream text blanked, and then shows dialog 2.
 */
package com.mivorio.dev378700.app443083;

final class Audio56328ClearInfoRunnable implements Runnable {

	final Audio56316 owner;
	final AudioItem item;

	Audio56328ClearInfoRunnable(final Audio56316 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Both lookup references are dropped before the dialog opens.
		owner.gettingTrackInfo = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.getTitle();
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.getDescription();
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
