package com.mivorio.dev378700.app443083;

final class Audio56324$8 implements Runnable
{
    Audio56324$8(Audio56324 audio56324, AudioItem item)
    {
        this.audio = audio56324;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fills the info fields from the item alone, clearing artist, album, genre and stream
        // stats before trackInfoReady is set.
        audio.removeDialog(3);
        Audio56324.access$4400(audio);
        Audio56324.access$5100(audio);
        audio.infoTitle = item.getTitle();
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoStreamStats = "";
        audio.infoDescription = item.getDescription();
        Audio56324.access$4800(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }

    final Audio56324 audio;
    final AudioItem item;
}
