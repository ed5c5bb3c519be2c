package com.mivorio.dev378700.app443083;

final class Audio56328$8 implements Runnable {

	final Audio56328 owner;
	final AudioItem item;

	Audio56328$8(final Audio56328 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio56328.access$4400(owner);
		Audio56328.access$5100(owner);
		owner.trackInfoTitle = item.getTitle();
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoStreamDetails = "";
		owner.trackInfoDescription = item.getDescription();
		Audio56328.access$4800(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

}
