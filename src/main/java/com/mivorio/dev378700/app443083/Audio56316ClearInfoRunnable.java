/*
 * Fallback run when no metadata is loaded. It removes dialog 3, clears gettingTrackInfo and
 * trackInfoTask, fills only the item title and description with the rest blanked, resets the
 * scroll and opens dialog 2.
 */
package com.mivorio.dev378700.app443083;

// Shows the default track information
final class Audio56316ClearInfoRunnable implements Runnable {

	final Audio56316 activity;
	final AudioItem item;

	Audio56316ClearInfoRunnable(Audio56316 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		// Put together the default information to display
		activity.gettingTrackInfo = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription =
    			item.getDescription();

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
