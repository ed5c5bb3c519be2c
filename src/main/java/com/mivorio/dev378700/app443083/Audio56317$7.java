package com.mivorio.dev378700.app443083;

/*
 * Show track info (metadata) in a dialog box once it has been loaded
 */
final class Audio56317$7 implements TrackInfoListener {
    final Audio56317 activity;
    final AudioItem item;

    Audio56317$7(Audio56317 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Same order as the stream listener: remove dialog 3 and reset state, fill the fields,
        // then show dialog 2.
        activity.removeDialog(3);
        activity.resetDialogState();
        activity.infoTitle = item.getTitle();
        // With no track info, empty strings replace the previous dialog values.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.getArtist();
            activity.infoAlbum = trackInfo.getAlbum();
            activity.infoYear = trackInfo.getYear();
        }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoStreamStatus = "";
        activity.infoPath = item.getUrl();
        activity.updateInfoViews();
        activity.infoDialogShown = true;
        activity.prepareInfoDialog();
        activity.showDialog(2);
    }
}
