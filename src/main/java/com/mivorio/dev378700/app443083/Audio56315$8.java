package com.mivorio.dev378700.app443083;

final class Audio56315$8 implements Runnable {
    final AudioItem item;
    final Audio56315 audio;

    Audio56315$8(Audio56315 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss the progress dialog
        audio.removeDialog(3);
        Audio56315.clearDisplay(audio);
        Audio56315.prepareDisplay(audio);
        // Fallback with no metadata. Only the item title and URL are shown, and every other field
        // is blanked.
        audio.title = item.getTitle();
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.metadata = "";
        audio.streamUrl = item.getUrl();
        Audio56315.populateDisplay(audio);
        audio.infoReady = true;
        // Show the track info dialog
        audio.showDialog(2);
    }
}
