package com.mivorio.dev378700.app443083;

/**
 * Callback that receives track info.
 */
final class Audio56314$7 implements TrackInfoListener {

	final Audio56314 audio;
	final AudioItem item;

	Audio56314$7(Audio56314 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetGetTrackInfo();
		audio.trackInfoTitle = item.getTitle();
		// With no track info, the tag fields are cleared so values from a previous track are not
		// shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.getArtist();
			audio.trackInfoAlbum = trackInfo.getAlbum();
			audio.trackInfoYear = trackInfo.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared because this path shows tag info, not stream metadata.
		audio.trackInfoShoutcast = "";
		audio.trackDescription = item.getDescription();
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.storePlaybackState();
		audio.showDialog(2);
	}
}
