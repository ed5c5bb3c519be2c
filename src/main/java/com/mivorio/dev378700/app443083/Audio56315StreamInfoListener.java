/*
 * Stream-metadata callback for an Audio56316 that turns a StreamInfo into the fields dialog 2
 * reads: a title with the current song when known, a status block, blank tag fields and the item's
 * description. gettingTrackInfo is cleared at the start and trackInfoTask just before the dialog
 * opens.
 */
package com.mivorio.dev378700.app443083;

final class Audio56315StreamInfoListener implements MetadataFetcher.StreamInfoListener {
    final AudioItem item;
    final Audio56316 audio;

    Audio56315StreamInfoListener(Audio56316 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Dismiss the progress dialog
        audio.removeDialog(3);
        audio.gettingTrackInfo = null;
        // Null and the shared StreamInfo.empty() instance, matched by reference, are both treated
        // as no data.
        if (null == info || info == StreamInfo.empty()) {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        } else {
            final String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            // The test is written the other way round but gives the same result: status 0 gives
            // offline and any other value online. For example, status 1 with 12 current and 10
            // unique listeners starts with the online line, then a current-listeners line
            // formatted from those two numbers.
            audio.trackInfoShoutcast = (info.getStatus() == 0 ? audio.getString(R.string.metadata_status_offline) : audio.getString(R.string.metadata_status_online)) +
                    newline + audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) +
                    newline + audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) +
                    newline + audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) +
                    newline + audio.getString(R.string.metadata_bitrate, info.getBitrate());
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();

        audio.trackInfoScrollY = 0;
        // showingTrackInfo is set after the fields are filled and before the task is released and the
        // dialog is shown.
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        // Show the track info dialog
        audio.showDialog(2);
    }
}
