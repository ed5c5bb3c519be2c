package com.mivorio.dev378700.app443083;

final class Audio56327$7 implements TrackInfoListener {
	final Audio56327 audio;
	final AudioItem item;

	Audio56327$7(Audio56327 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio56327.access$4400(audio);
		audio.infoTitle = item.getTitle();
		// With no track info, artist, album and genre become empty strings, not null.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.getArtist();
			audio.infoAlbum = trackInfo.getAlbum();
			audio.infoGenre = trackInfo.getGenre();
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		// Cleared so a status left by an earlier stream lookup is not shown.
		audio.infoStreamStatus = "";
		audio.infoDescription = item.getDescription();
		Audio56327.access$4800(audio);
		audio.infoReady = true;
		Audio56327.access$5100(audio);
		audio.showDialog(2);
	}
}
