package com.mivorio.dev378700.app443083;

final class Audio56324ClearInfoRunnable implements Runnable
{
    Audio56324ClearInfoRunnable(Audio56316 activity, AudioItem item)
    {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fills the info fields from the item alone, clearing artist, album, year and stream
        // stats before showingTrackInfo is set.
        audio.removeDialog(3);
        audio.gettingTrackInfo = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio56316 audio;
    final AudioItem item;
}
