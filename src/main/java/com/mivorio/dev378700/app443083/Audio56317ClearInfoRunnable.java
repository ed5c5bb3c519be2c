package com.mivorio.dev378700.app443083;

/*
 * Show file info (metadata) in a dialog box
 */
final class Audio56317ClearInfoRunnable implements Runnable {
    final Audio56316 activity;
    final AudioItem item;

    Audio56317ClearInfoRunnable(Audio56316 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.gettingTrackInfo = null;
        // The task is released before the fields are set here. The scroll is reset
        // afterwards, and only title and description come from the item.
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
