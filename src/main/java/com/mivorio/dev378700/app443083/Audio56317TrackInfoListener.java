/*
 * Tag callback for an Audio56316 that fills dialog 2's fields from a TrackInfo. The title and
 * description always come from the item. Artist, album and year come from the TrackInfo, or are
 * empty when it is null, and the status block is always empty.
 */
package com.mivorio.dev378700.app443083;

/*
 * Show track info (metadata) in a dialog box once it has been loaded
 */
final class Audio56317TrackInfoListener implements TrackInfoListener {
    final Audio56316 activity;
    final AudioItem item;

    Audio56317TrackInfoListener(Audio56316 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set and trackInfoTask released only after every field is filled,
        // right before dialog 2 opens.
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
