/*
 * Fallback for an Audio56316 when there is no metadata. It removes dialog 3, clears
 * gettingTrackInfo and trackInfoTask, shows only the item's title and description with every other
 * field blanked, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev378700.app443083;

final class Audio56314ClearInfoRunnable implements Runnable {
	final Audio56316 audio;
	final AudioItem item;

	Audio56314ClearInfoRunnable(Audio56316 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.gettingTrackInfo = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
