package com.mivorio.dev378700.app443083;

final class Audio56321$8 implements Runnable {
    final Audio56321 audio;
    final AudioItem item;

    Audio56321$8(Audio56321 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // This runs without any track info: only the title and description are filled, and the
        // other fields are blanked.
        Audio56321.access$4400(audio);
        Audio56321.access$5100(audio);
        audio.infoTitle = item.getTitle();
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoStreamDetails = "";
        audio.infoDescription = item.getDescription();
        Audio56321.access$4800(audio);
        // Unlike the listeners, access$5100 runs before infoReady is set here.
        audio.infoReady = true;
        audio.showDialog(2);
    }
}
