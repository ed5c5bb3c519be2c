package com.mivorio.dev378700.app443083;

final class Audio56326ClearInfoRunnable implements Runnable {
    final Audio56316                 activity;
    final AudioItem item;

    Audio56326ClearInfoRunnable(Audio56316 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description, clearing every other field. The loader is
     * released before binding.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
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
