/*
 * Track-info callback: it closes dialog 3, rebuilds the activity's info fields from the item and
 * the fetched track info, then shows dialog 2.
 */
package com.mivorio.dev378700.app443083;

final class Audio56322TrackInfoListener implements TrackInfoListener
{

  Audio56322TrackInfoListener(final Audio56316 activity, final AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
   audio.removeDialog(3);
    audio.gettingTrackInfo = null;
   audio.trackInfoTitle = item.getTitle();
    // A null result blanks artist, year and album, so values from an earlier item do not remain.
    if (trackInfo != null)
    {
     audio.trackInfoArtist = trackInfo.getArtist();
     audio.trackInfoYear = trackInfo.getYear();
     audio.trackInfoAlbum = trackInfo.getAlbum();
    } else
    {
     audio.trackInfoArtist = "";
     audio.trackInfoYear = "";
     audio.trackInfoAlbum = "";
    }
   // Stream text is cleared because this path has no stream stats.
   audio.trackInfoShoutcast = "";
   audio.trackInfoDescription = item.getDescription();
    audio.trackInfoScrollY = 0;
   audio.showingTrackInfo = true;
    audio.trackInfoTask = null;
   audio.showDialog(2);
  }

  final Audio56316 audio;
  final AudioItem item;
}
