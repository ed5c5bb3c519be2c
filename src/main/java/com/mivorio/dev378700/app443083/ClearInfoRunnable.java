/*
 * Fills the owning activity's track-info fields from the item alone, keeping its title and
 * description and blanking artist, album, year and stream text, then replaces dialog 3 with dialog
 * 2.
 */
package com.mivorio.dev378700.app443083;

/**
 * Shows the metadata dialog without any track or stream information.
 */
final class ClearInfoRunnable implements Runnable {
  final Audio56316 activity;
  final AudioItem item;

  ClearInfoRunnable(Audio56316 ownerInstance, AudioItem audioItem) {
    super();
    activity = ownerInstance;
    item = audioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // Both references are cleared before the dialog opens, and the scroll position is reset so the
    // text starts at the top.
    activity.gettingTrackInfo = null;
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.getTitle();
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getDescription();
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
