/*
 * Fills the activity's track-info fields for one item from a track-info result, then shows dialog
 * 2. The title and description come from the item, and artist, album and year come from the
 * result. The stream text is emptied.
 */
package com.mivorio.dev378700.app443083;

final class Audio56326TrackInfoListener implements TrackInfoListener {
    final Audio56316                 activity;
    final AudioItem item;

    Audio56326TrackInfoListener(Audio56316 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.getTitle();
        // Artist, album and year start empty, so a null result leaves them as "" rather than a
        // value from an earlier track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.getArtist();
        }
        if (trackinfo != null) {
            activity.trackInfoAlbum = trackinfo.getAlbum();
        }
        if (trackinfo != null) {
            activity.trackInfoYear = trackinfo.getYear();
        }
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
