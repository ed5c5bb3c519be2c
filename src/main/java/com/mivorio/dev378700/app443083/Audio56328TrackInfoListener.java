/*
 * Fills the activity's track-info fields for one item, then shows dialog 2. Title and description
 * come from the item. Artist, album and year come from the result, or are "" when it is null.
 */
package com.mivorio.dev378700.app443083;

final class Audio56328TrackInfoListener implements TrackInfoListener {

	final Audio56316 owner;
	final AudioItem item;

	Audio56328TrackInfoListener(final Audio56316 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.getTitle();
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.getArtist();
			owner.trackInfoAlbum = trackInfo.getAlbum();
			owner.trackInfoYear = trackInfo.getYear();
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// No stream text comes with track info, so none is left from an earlier stream result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.getDescription();
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}

}
