package com.mivorio.dev378700.app443083;

/**
 * Fills the info fields from track metadata and shows dialog 2; the stream status text is always
 * cleared.
 */
final class Audio56319TrackInfoListener implements TrackInfoListener {
	Audio56319TrackInfoListener(Audio56319 activity, AudioItem audioItem) {
		this.outer = activity;
		item = audioItem;
	}
	
	final Audio56319 outer;
	final private AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		Audio56319.access$4400(this.outer);
		this.outer.infoTitle = item.getTitle();
		// A null result still shows the dialog, with only the item's title and description.
		if (info != null) {
			this.outer.infoArtist = info.getArtist();
			this.outer.infoTrackTitle = info.getTitle();
			this.outer.infoAlbum = info.getAlbum();
		} else {
			this.outer.infoArtist = "";
			this.outer.infoTrackTitle = "";
			this.outer.infoAlbum = "";
		}
		this.outer.infoStreamStatus = "";
		this.outer.infoDescription = item.getDescription();
		Audio56319.access$4800(this.outer);
		this.outer.infoLoaded = true;
		Audio56319.access$5100(this.outer);
		this.outer.showDialog(2);
	}
}
