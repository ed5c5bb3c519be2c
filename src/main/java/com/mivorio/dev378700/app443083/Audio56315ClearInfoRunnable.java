package com.mivorio.dev378700.app443083;

final class Audio56315ClearInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio56316 audio;

    Audio56315ClearInfoRunnable(Audio56316 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss the progress dialog
        audio.removeDialog(3);
        audio.gettingTrackInfo = null;
        audio.trackInfoTask = null;
        // Fallback with no metadata. Only the item title and description are shown, and every other field
        // is blanked.
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Show the track info dialog
        audio.showDialog(2);
    }
}
