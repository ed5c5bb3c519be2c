/*
 * Fills the activity's track-info fields for one item from a track-info result. It sets
 * gettingTrackInfo and trackInfoTask to null and shows dialog 2.
 */
package com.mivorio.dev378700.app443083;

final class Audio56327TrackInfoListener implements TrackInfoListener {
	final Audio56316 audio;
	final AudioItem item;

	Audio56327TrackInfoListener(Audio56316 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.getTitle();
		// With no track info, artist, album and year become empty strings, not null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.getArtist();
			audio.trackInfoAlbum = trackInfo.getAlbum();
			audio.trackInfoYear = trackInfo.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Track info carries no stream text, so it is emptied rather than left over from an
		// earlier stream result.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);
	}
}
