/*
 * Tag callback for an Audio56316. The title always comes from the item, while artist, album and
 * year come from the TrackInfo, or become empty when it is null. The status block is always blank;
 * then dialog 3 goes and dialog 2 opens with the scroll reset.
 */
package com.mivorio.dev378700.app443083;

/**
 * Callback that receives track info.
 */
final class Audio56314TrackInfoListener implements TrackInfoListener {

	final Audio56316 audio;
	final AudioItem item;

	Audio56314TrackInfoListener(Audio56316 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.getTitle();
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.getArtist();
			audio.trackInfoAlbum = trackInfo.getAlbum();
			audio.trackInfoYear = trackInfo.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);
	}
}
