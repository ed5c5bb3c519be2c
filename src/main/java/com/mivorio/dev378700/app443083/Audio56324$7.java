package com.mivorio.dev378700.app443083;

final class Audio56324$7 implements TrackInfoListener
{
    Audio56324$7(Audio56324 audio56324, AudioItem item)
    {
        this.audio = audio56324;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio56324.access$4400(audio);
        // Every info field is assigned, with missing track info giving empty strings, so nothing
        // from an earlier item carries over.
        audio.infoTitle = item.getTitle();
        if(trackinfo != null)
        {
            audio.infoArtist = trackinfo.getArtist();
            audio.infoAlbum = trackinfo.getAlbum();
            audio.infoGenre = trackinfo.getGenre();
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoStreamStats = "";
        audio.infoDescription = item.getDescription();
        Audio56324.access$4800(audio);
        audio.trackInfoReady = true;
        Audio56324.access$5100(audio);
        audio.showDialog(2);
    }

    final Audio56324 audio;
    final AudioItem item;
}
