package com.mivorio.dev378700.app443083;

/**
 * Fills the track fields from stream metadata, then shows the result.
 */
final class Audio56315$1 implements MetadataFetcher.StreamInfoListener {
    final AudioItem item;
    final Audio56315 audio;

    Audio56315$1(Audio56315 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Dismiss the progress dialog
        audio.removeDialog(3);
        Audio56315.clearDisplay(audio);
        // Null and the StreamInfo.empty() instance both mean no metadata. The comparison is by
        // reference.
        if (null == info || info == StreamInfo.empty()) {
            audio.title = item.getTitle();
            audio.metadata = "";
        } else {
            // Two separators leave a blank line between the item title and the song title.
            final String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                audio.title = item.getTitle() + newline + newline + info.getSongTitle();
            } else {
                audio.title = item.getTitle();
            }

            // A status of 0 reads as offline, and any other value as online.
            audio.metadata = (info.getStatus() == 0 ? audio.getString(R.string.metadata_status_offline) : audio.getString(R.string.metadata_status_online)) +
                    newline + audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) +
                    newline + audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) +
                    newline + audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) +
                    newline + audio.getString(R.string.metadata_bitrate, info.getBitrate());
        }
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.streamUrl = item.getUrl();

        Audio56315.populateDisplay(audio);
        // infoReady is set after the fields are filled and before the display is prepared and the
        // dialog is shown.
        audio.infoReady = true;
        Audio56315.prepareDisplay(audio);
        // Show the track info dialog
        audio.showDialog(2);
    }
}
