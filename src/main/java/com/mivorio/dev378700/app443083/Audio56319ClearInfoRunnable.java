package com.mivorio.dev378700.app443083;

/**
 * Shows dialog 2 with only the item's title and description, clearing artist, album and stream
 * details from an earlier lookup.
 */
final class Audio56319ClearInfoRunnable implements Runnable {
	Audio56319ClearInfoRunnable(Audio56319 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
	
	final Audio56319 outer;
	final private AudioItem item;
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);

		Audio56319.access$4400(this.outer);
		Audio56319.access$5100(this.outer);
		this.outer.infoTitle = item.getTitle();
		this.outer.infoArtist = "";
		this.outer.infoTrackTitle = "";
		this.outer.infoAlbum = "";
		this.outer.infoStreamStatus = "";
		this.outer.infoDescription = item.getDescription();
		Audio56319.access$4800(this.outer);
		this.outer.infoLoaded = true;
		this.outer.showDialog(2);
	}
}
