/*
 * Copies a track lookup result into the owning activity's track-info fields, always keeping the
 * item's title and description and clearing the stream text. It then replaces dialog 3 with dialog
 * 2.
 */
package com.mivorio.dev378700.app443083;

/**
 * Shows the received track information in the metadata dialog.
 */
final class TrackInfoHandler implements TrackInfoListener {
  final Audio56316 activity;
  final AudioItem item;

  TrackInfoHandler(Audio56316 ownerInstance, AudioItem audioItem) {
    super();
    activity = ownerInstance;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.gettingTrackInfo = null;
    activity.trackInfoTitle = item.getTitle();
    // A null trackInfo leaves artist, album and year blank.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.getArtist();
      activity.trackInfoAlbum = trackInfo.getAlbum();
      activity.trackInfoYear = trackInfo.getYear();
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getDescription();
    // All fields are set before showDialog, so the dialog is filled from these values and starts
    // scrolled to the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.trackInfoTask = null;
    activity.showDialog(2);
  }
}
