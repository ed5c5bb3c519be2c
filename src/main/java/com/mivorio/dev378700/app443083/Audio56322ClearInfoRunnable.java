/*
 * Fallback that closes dialog 3 and shows dialog 2 using only the item's title and description,
 * with artist, year, album and stream text blanked.
 */
package com.mivorio.dev378700.app443083;

final class Audio56322ClearInfoRunnable implements Runnable
{

  Audio56322ClearInfoRunnable(final Audio56316 activity, final AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
   audio.removeDialog(3);
    // Both pending references are cleared before any field is set.
    audio.gettingTrackInfo = null;
    audio.trackInfoTask = null;
   audio.trackInfoTitle = item.getTitle();
   audio.trackInfoArtist = "";
   audio.trackInfoYear = "";
   audio.trackInfoAlbum = "";
   audio.trackInfoShoutcast = "";
   audio.trackInfoDescription = item.getDescription();
    audio.trackInfoScrollY = 0;
   audio.showingTrackInfo = true;
   audio.showDialog(2);
  }

  final Audio56316 audio;
  final AudioItem item;
}
