/*
 * Builds the dialog text from a stream lookup result: the item title plus any current song, and a
 * block of server figures. It then blanks artist, album and year and replaces dialog 3 with dialog
 * 2.
 */
package com.mivorio.dev378700.app443083;

/**
 * Shows the received stream information in the metadata dialog.
 */
final class StreamInfoHandler implements MetadataFetcher.StreamInfoListener {
  final Audio56316 activity;
  final AudioItem item;

  StreamInfoHandler(Audio56316 ownerInstance, AudioItem audioItem) {
    super();
    activity = ownerInstance;
    item = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    activity.removeDialog(3);
    activity.gettingTrackInfo = null;
    // StreamInfo.empty() is compared by reference, so only that exact object counts as no data.
    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
      String newline = System.getProperty("line.separator");

      if (streamInfo.getSongTitle().length() > 0) {
        // For an item titled "Jazz FM" and song "Blue", this gives "Jazz FM", a blank line, then
        // "Blue".
        activity.trackInfoTitle = item.getTitle() + newline + newline + streamInfo.getSongTitle();
      } else {
        activity.trackInfoTitle = item.getTitle();
      }
      // A status of 0 reads as offline and any other value as online; the five lines are joined by
      // the platform line separator with none at the end.
      activity.trackInfoShoutcast = (streamInfo.getStatus() != 0
          ? activity.getString(R.string.metadata_status_online)
          : activity.getString(R.string.metadata_status_offline))
            + newline
            + activity.getString(R.string.metadata_current_listeners,
                streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + newline
            + activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners())
            + newline
            + activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners())
            + newline
            + activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());

    } else {
      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoShoutcast = "";
    }
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = item.getDescription();
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.trackInfoTask = null;
    activity.showDialog(2);
  }
}
