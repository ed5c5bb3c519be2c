package com.mivorio.dev378700.app443083;

final class Audio56321$7 implements TrackInfoListener {
    final Audio56321 audio;
    final AudioItem item;

    Audio56321$7(Audio56321 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio56321.access$4400(audio);
        audio.infoTitle = item.getTitle();

        // With no track info, the fields are blanked so values from a previous item are not shown.
        if (info != null) {
            audio.infoArtist = info.getArtist();
            audio.infoAlbum = info.getAlbum();
            audio.infoGenre = info.getGenre();
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }

        // This clears any stream details left over from a stream item.
        audio.infoStreamDetails = "";
        audio.infoDescription = item.getDescription();

        Audio56321.access$4800(audio);
        audio.infoReady = true;
        Audio56321.access$5100(audio);
        audio.showDialog(2);
    }
}
