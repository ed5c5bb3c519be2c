/*
 * A Runnable that closes dialog 3, resets the activity's shared track info fields from the item
 * alone and then opens dialog 2.
 */
package com.mivorio.dev378700.app443083;

/**
 * Shows dialog 2 with only the item's title and description, the same fields a null track info
 * leaves.
 */
final class Audio56327ClearInfoRunnable implements Runnable {
    final Audio56316 audio;
    final AudioItem item;

    Audio56327ClearInfoRunnable(Audio56316 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Both lookup references are cleared before the fields are filled, so the activity holds
        // neither once dialog 2 is up.
        this.audio.gettingTrackInfo = null;
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.trackInfoScrollY = 0;
        // The flag and every field are set before showDialog(2), so the dialog reads finished
        // values.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
