package com.mivorio.dev378700.app443083;

/**
 * Shows dialog 2 with only the item's title and description, the same fields a null track info
 * leaves.
 */
final class Audio56327$8 implements Runnable {
    final Audio56327 audio;
    final AudioItem item;

    Audio56327$8(Audio56327 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio56327.access$4400(this.audio);
        Audio56327.access$5100(this.audio);
        this.audio.infoTitle = this.item.getTitle();
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoStreamStatus = "";
        this.audio.infoDescription = this.item.getDescription();
        Audio56327.access$4800(this.audio);
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
