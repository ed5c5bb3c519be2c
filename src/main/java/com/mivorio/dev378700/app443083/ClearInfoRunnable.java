package com.mivorio.dev378700.app443083;

/**
 * Shows the metadata dialog without any track or stream information.
 */
final class ClearInfoRunnable implements Runnable {
  final Audio56320 activity;
  final AudioItem item;

  ClearInfoRunnable(Audio56320 ownerInstance, AudioItem audioItem) {
    super();
    activity = ownerInstance;
    item = audioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio56320.access$4400(activity);
    Audio56320.access$5100(activity);
    // Everything except title and description is blanked, so nothing from an earlier lookup
    // remains.
    activity.metadataTitle = item.getTitle();
    activity.metadataArtist = "";
    activity.metadataAlbum = "";
    activity.metadataGenre = "";
    activity.metadataStreamInfo = "";
    activity.metadataDescription = item.getDescription();
    Audio56320.access$4800(activity);
    activity.metadataReady = true;
    activity.showDialog(2);
  }
}
