/*
 * Fills the Audio56316 info fields from the AudioItem alone, using its title and description and
 * blanking artist, album, year and stats, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev378700.app443083;

final class Audio56321ClearInfoRunnable implements Runnable {
    final Audio56316 audio;
    final AudioItem item;

    Audio56321ClearInfoRunnable(Audio56316 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Both pending references are cleared first, so no fetch state is left once this runs.
        audio.gettingTrackInfo = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        // Unlike the listeners, the task is released before showingTrackInfo is set here.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
