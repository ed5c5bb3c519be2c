package com.mivorio.dev378700.app443083;

final class Audio56328$7 implements TrackInfoListener {

	final Audio56328 owner;
	final AudioItem item;

	Audio56328$7(final Audio56328 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio56328.access$4400(owner);
		owner.trackInfoTitle = item.getTitle();
		// A null trackInfo leaves artist, album and year blank instead of null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.getArtist();
			owner.trackInfoAlbum = trackInfo.getAlbum();
			owner.trackInfoYear = trackInfo.getYear();
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Stream details are always blank for this path.
		owner.trackInfoStreamDetails = "";
		owner.trackInfoDescription = item.getDescription();
		Audio56328.access$4800(owner);
		owner.trackInfoReady = true;
		Audio56328.access$5100(owner);
		owner.showDialog(2);
	}

}
