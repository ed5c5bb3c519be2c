package com.mivorio.dev378700.app443083;

/**
 * Shows the received stream information in the metadata dialog.
 */
final class StreamInfoHandler implements StreamInfoFetcher.StreamInfoListener {
  final Audio56320 activity;
  final AudioItem item;

  StreamInfoHandler(Audio56320 ownerInstance, AudioItem audioItem) {
    super();
    activity = ownerInstance;
    item = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    activity.removeDialog(3);
    Audio56320.access$4400(activity);
    // Identity comparison: only the instance returned by StreamInfo.empty() counts as empty.
    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
      String newline = System.getProperty("line.separator");

      // The song title is added after a blank line only when it is non-empty. It must not be null.
      if (streamInfo.getSongTitle().length() > 0) {
        activity.metadataTitle = item.getTitle() + newline + newline + streamInfo.getSongTitle();
      } else {
        activity.metadataTitle = item.getTitle();
      }
      // A status of 0 means offline; any other value means online.
      activity.metadataStreamInfo = (streamInfo.getStatus() != 0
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
      activity.metadataTitle = item.getTitle();
      activity.metadataStreamInfo = "";
    }
    // Cleared so values from an earlier item are not shown.
    activity.metadataArtist = "";
    activity.metadataAlbum = "";
    activity.metadataGenre = "";
    activity.metadataDescription = item.getDescription();
    Audio56320.access$4800(activity);
    // Set only after every field is filled.
    activity.metadataReady = true;
    Audio56320.access$5100(activity);
    activity.showDialog(2);
  }
}
