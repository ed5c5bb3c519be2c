package com.mivorio.dev378700.app443083;

final class Audio56326$8 implements Runnable {
    final Audio56326                 activity;
    final AudioItem item;

    Audio56326$8(Audio56326 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and URI, clearing every other field. The loader is
     * released before binding.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoLoad();
        activity.releaseTrackInfoLoader();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.itemUri = item.getUrl();
        activity.bindTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
