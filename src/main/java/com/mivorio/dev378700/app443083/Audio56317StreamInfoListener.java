/*
 * Stream-metadata callback for an Audio56316, with the same result as the other stream listeners.
 * Dialog 3 is removed, and the title and a five-line status block are built from the StreamInfo
 * when there is one. Artist, album and year are blanked, the description comes from the item, and
 * dialog 2 opens with the scroll at the top.
 */
package com.mivorio.dev378700.app443083;

/*
 * Streaminfo listener for internet radio stations: fills and shows
 * the info dialog once the stream metadata has been loaded
 */
final class Audio56317StreamInfoListener implements MetadataFetcher.StreamInfoListener {
    final Audio56316 activity;
    final AudioItem item;

    Audio56317StreamInfoListener(Audio56316 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Dialog 3 is removed and the state reset before the fields are filled. Releasing the task
        // and showDialog(2) come last so that they see the new values.
        activity.removeDialog(3);
        activity.gettingTrackInfo = null;
        // StreamInfo.empty() is matched by reference, so only that shared instance and null fall
        // back to the bare item title.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        else {
            String lineSeparator = System.getProperty("line.separator");
            // A song title adds a blank line and the song, so "Radio X" with "Song Y" becomes two
            // paragraphs; an empty song title keeps the item title alone.
            if (streamInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator
                        + streamInfo.getSongTitle();
            }
            else {
                activity.trackInfoTitle = item.getTitle();
            }
            // A nonzero status means online. The int counts are boxed as format arguments, and the
            // block ends at the bitrate line without a trailing separator.
            activity.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline))
                    + lineSeparator
                    + activity.getString(
                            R.string.metadata_current_listeners,
                            streamInfo.getCurrentListeners(),
                            streamInfo.getUniqueListeners())
                    + lineSeparator
                    + activity.getString(
                            R.string.metadata_peak_listeners,
                            streamInfo.getPeakListeners())
                    + lineSeparator
                    + activity.getString(
                            R.string.metadata_max_listeners,
                            streamInfo.getMaxListeners())
                    + lineSeparator
                    + activity.getString(R.string.metadata_bitrate,
                            streamInfo.getBitrate());
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
