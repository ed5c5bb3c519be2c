/*
 * Track-info callback: it closes dialog 3, fills the activity's info fields from the item and the
 * fetched track info, and shows dialog 2 with the scroll reset to the top.
 */
package com.mivorio.dev378700.app443083;

final class Audio56324TrackInfoListener implements TrackInfoListener
{
    Audio56324TrackInfoListener(Audio56316 activity, AudioItem item)
    {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.gettingTrackInfo = null;
        // Every info field is assigned, with missing track info giving empty strings, so nothing
        // from an earlier item carries over.
        audio.trackInfoTitle = item.getTitle();
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.getArtist();
            audio.trackInfoAlbum = trackinfo.getAlbum();
            audio.trackInfoYear = trackinfo.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Stream stats are blanked since this path has none to show.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The pending task reference is dropped only after showingTrackInfo is set, right before
        // dialog 2 opens.
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }

    final Audio56316 audio;
    final AudioItem item;
}
