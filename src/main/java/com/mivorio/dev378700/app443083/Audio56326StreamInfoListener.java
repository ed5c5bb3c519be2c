/*
 * Converts one stream-info result for one AudioItem into title and stats text on the Audio56316,
 * then closes dialog 3 and shows dialog 2. One local, text, is reused for the built title and then
 * for the stats string, so each value is stored into its field before text is overwritten.
 */
package com.mivorio.dev378700.app443083;

final class Audio56326StreamInfoListener implements MetadataFetcher.StreamInfoListener {
    final Audio56316                 activity;
    final AudioItem item;

    Audio56326StreamInfoListener(Audio56316 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        activity.removeDialog(3);
        activity.gettingTrackInfo = null;
        // Null or the identical StreamInfo.empty() object gives the bare title and empty stats;
        // the check is by reference.
        if (streaminfo == null || streaminfo == StreamInfo.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            // text first holds the song title only so its length can be tested; getSongTitle() is
            // called again when the title is joined.
            String text = streaminfo.getSongTitle();
            if (text.length() > 0)
            {
                text = (new StringBuilder()).append(item.getTitle()).append(newline).append(newline).append(streaminfo.getSongTitle()).toString();
            } else
            {
                text = item.getTitle();
            }
            activity.trackInfoTitle = text;
            if (streaminfo.getStatus() != 0) {
                text = activity.getString(R.string.metadata_status_online);
            } else {
                text = activity.getString(R.string.metadata_status_offline);
            }
            // The string starts from the status word, online when getStatus() is non-zero, then
            // adds listener counts, peak, max and bitrate, split by line separators with none at
            // the end.
            text = (new StringBuilder()).append(text).append(newline).append(activity.getString(R.string.metadata_current_listeners, new Object[]{
                Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
            })).append(newline).append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streaminfo.getPeakListeners())
            })).append(newline).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streaminfo.getMaxListeners())
            })).append(newline).append(activity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streaminfo.getBitrate())
            })).toString();
            activity.trackInfoShoutcast = text;
        }
        // Artist, album and year are blanked so that values from an earlier item are not kept.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription       = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
