package com.mivorio.dev378700.app443083;

final class Audio56321$1 implements StreamInfoFetcher.StreamInfoListener {
    final Audio56321 audio;
    final AudioItem item;

    Audio56321$1(Audio56321 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        Audio56321.access$4400(audio);
        // This is a reference comparison, so only the exact object returned by empty() takes this
        // branch. Otherwise, an empty stream info falls through to the detailed text.
        if (info == null || info == StreamInfo.empty()) {
            audio.infoTitle = item.getTitle();
            audio.infoStreamDetails = "";
        } else {
            final String lineSeparator = System.getProperty("line.separator");
            // getSongTitle must not return null. A song title is shown below the item title after
            // a blank line.
            if (info.getSongTitle().length() > 0) {
                audio.infoTitle = new StringBuilder().append(item.getTitle()).append(lineSeparator).append(lineSeparator).append(info.getSongTitle()).toString();
            } else {
                audio.infoTitle = item.getTitle();
            }
            final StringBuilder sb = new StringBuilder();
            // A non-zero stream status is shown as online. The listener counts and bitrate are
            // formatted into string resources.
            audio.infoStreamDetails = sb.append(info.getStreamStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)).append(lineSeparator).append(audio.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()) })).append(lineSeparator).append(audio.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.getPeakListeners()) })).append(lineSeparator).append(audio.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.getMaxListeners()) })).append(lineSeparator).append(audio.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.getBitrate()) })).toString();
        }

        // Stream info has no artist, album or genre, so old values are cleared.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoDescription = item.getDescription();

        Audio56321.access$4800(audio);
        // infoReady is set before access$5100 runs and before dialog 2 is shown.
        audio.infoReady = true;
        Audio56321.access$5100(audio);
        audio.showDialog(2);
    }
}
