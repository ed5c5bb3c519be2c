package com.mivorio.dev378700.app443083;

final class Audio56315TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio56316 audio;

    Audio56315TrackInfoListener(Audio56316 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dismiss the progress dialog
        audio.removeDialog(3);
        audio.gettingTrackInfo = null;
        // The item title is always used. Track info only supplies artist, album and year.
        audio.trackInfoTitle = item.getTitle();
        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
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
        // Show the track info dialog
        audio.showDialog(2);
    }
}
