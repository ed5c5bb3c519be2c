package com.mivorio.dev378700.app443083;

/**
 * Shows the received track information in the metadata dialog.
 */
final class TrackInfoHandler implements TrackInfoListener {
  final Audio56320 activity;
  final AudioItem item;

  TrackInfoHandler(Audio56320 ownerInstance, AudioItem audioItem) {
    super();
    activity = ownerInstance;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audio56320.access$4400(activity);
    activity.metadataTitle = item.getTitle();
    // A null trackInfo leaves artist, album and genre blank.
    if (trackInfo != null) {
      activity.metadataArtist = trackInfo.getArtist();
      activity.metadataAlbum = trackInfo.getAlbum();
      activity.metadataGenre = trackInfo.getGenre();
    } else {
      activity.metadataArtist = "";
      activity.metadataAlbum = "";
      activity.metadataGenre = "";
    }
    // Cleared so text from an earlier stream lookup is not shown.
    activity.metadataStreamInfo = "";
    activity.metadataDescription = item.getDescription();
    Audio56320.access$4800(activity);
    // Set only after every field is filled.
    activity.metadataReady = true;
    Audio56320.access$5100(activity);
    activity.showDialog(2);
  }
}
