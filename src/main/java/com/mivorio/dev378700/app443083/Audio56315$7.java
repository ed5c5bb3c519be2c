package com.mivorio.dev378700.app443083;

final class Audio56315$7 implements TrackInfoListener {
    final AudioItem item;
    final Audio56315 audio;

    Audio56315$7(Audio56315 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dismiss the progress dialog
        audio.removeDialog(3);
        Audio56315.clearDisplay(audio);
        // The item title is always used. Track info only supplies artist, album and genre.
        audio.title = item.getTitle();
        if (info != null) {
            audio.artist = info.getArtist();
            audio.album = info.getAlbum();
            audio.genre = info.getGenre();
        } else {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }
        audio.metadata = "";
        audio.streamUrl = item.getUrl();
        Audio56315.populateDisplay(audio);
        audio.infoReady = true;
        Audio56315.prepareDisplay(audio);
        // Show the track info dialog
        audio.showDialog(2);
    }
}
