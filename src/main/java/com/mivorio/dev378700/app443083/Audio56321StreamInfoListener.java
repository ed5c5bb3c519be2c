/*
 * Turns one stream-info result for one AudioItem into title and stats text on the Audio56316. The
 * callback closes dialog 3, clears gettingTrackInfo and fills every info field, then releases
 * trackInfoTask and shows dialog 2.
 */
package com.mivorio.dev378700.app443083;

final class Audio56321StreamInfoListener implements MetadataFetcher.StreamInfoListener {
    final Audio56316 audio;
    final AudioItem item;

    Audio56321StreamInfoListener(Audio56316 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        audio.removeDialog(3);
        audio.gettingTrackInfo = null;
        // The comparison is by reference, so only null or the exact StreamInfo.empty() instance
        // leaves the stats text empty and the title bare.
        if (info == null || info == StreamInfo.empty()) {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        } else {
            final String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // The song title follows a blank line; for example, item title "News" and song
                // "Live" give "News", separator, separator, "Live".
                audio.trackInfoTitle = new StringBuilder().append(item.getTitle()).append(lineSeparator).append(lineSeparator).append(info.getSongTitle()).toString();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }
            final StringBuilder sb = new StringBuilder();
            // Status 0 picks the offline string and any other value picks online. Then come
            // current and unique listeners, peak, max and bitrate, one per line, with no separator
            // after the last.
            audio.trackInfoShoutcast = sb.append(info.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)).append(lineSeparator).append(audio.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()) })).append(lineSeparator).append(audio.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.getPeakListeners()) })).append(lineSeparator).append(audio.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.getMaxListeners()) })).append(lineSeparator).append(audio.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.getBitrate()) })).toString();
        }

        // Stream info has no artist, album or year, so old values are cleared.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();

        audio.trackInfoScrollY = 0;
        // showingTrackInfo is set before the task is released and before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }
}
