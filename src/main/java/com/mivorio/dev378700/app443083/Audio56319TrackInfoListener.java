/*
 * Receives a track-info result and fills the activity's fields: the title and description come
 * from the item, while artist, year and album come from the result or are cleared when it is null;
 * it then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev378700.app443083;

final class Audio56319TrackInfoListener implements TrackInfoListener {
	Audio56319TrackInfoListener(Audio56316 activity, AudioItem audioItem) {
		this.outer = activity;
		item = audioItem;
	}
	
	final Audio56316 outer;
	final private AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.gettingTrackInfo = null;
		this.outer.trackInfoTitle = item.getTitle();
		// A null result still shows the dialog, with the item's own title and description.
		if (info != null) {
			this.outer.trackInfoArtist = info.getArtist();
			this.outer.trackInfoYear = info.getYear();
			this.outer.trackInfoAlbum = info.getAlbum();
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoYear = "";
			this.outer.trackInfoAlbum = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.getDescription();
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.trackInfoTask = null;
		this.outer.showDialog(2);
	}
}
