/*
 * Copies artist, album and year from one track-info result onto the Audio56316, or blanks them
 * when the result is null, then shows dialog 2 in place of dialog 3. The title and description
 * come from the item, and the stats text is always emptied.
 */
package com.mivorio.dev378700.app443083;

final class Audio56321TrackInfoListener implements TrackInfoListener {
    final Audio56316 audio;
    final AudioItem item;

    Audio56321TrackInfoListener(Audio56316 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.getTitle();

        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }
}
