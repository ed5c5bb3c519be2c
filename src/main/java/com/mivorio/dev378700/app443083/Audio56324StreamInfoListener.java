/*
 * Handles one stream-info result for one AudioItem by writing title and stats text onto the
 * Audio56316, then showing dialog 2 in place of dialog 3. gettingTrackInfo is cleared at once and
 * the fields are filled. trackInfoTask is released only after showingTrackInfo is set, and artist,
 * album and year are blanked in both branches.
 */
package com.mivorio.dev378700.app443083;

final class Audio56324StreamInfoListener implements MetadataFetcher.StreamInfoListener
{
    Audio56324StreamInfoListener(Audio56316 activity, AudioItem item)
    {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        audio.removeDialog(3);
        audio.gettingTrackInfo = null;
        // The comparison is by reference, so only null or the exact empty() instance takes the
        // title-only branch.
        if(streaminfo == null || streaminfo == com.mivorio.dev378700.app443083.StreamInfo.empty())
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        } else
        {
            String stringInfo = System.getProperty("line.separator");
            // For example, title "Morning" with song "Intro" becomes "Morning", separator,
            // separator, "Intro"; an empty song title leaves "Morning".
            if(streaminfo.getSongTitle().length() > 0)
                audio.trackInfoTitle = item.getTitle() + stringInfo + stringInfo + streaminfo.getSongTitle();
            else
                audio.trackInfoTitle = item.getTitle();
            // The ternary tests status == 0 for offline, so any non-zero value, negative included,
            // reads online. The five lines are status, current and unique listeners, peak, max and
            // bitrate.
            audio.trackInfoShoutcast = (new StringBuilder()).append(streaminfo.getStatus() == 0 ? audio.getString(R.string.metadata_status_offline) : audio.getString(R.string.metadata_status_online)).append(stringInfo).append(audio.getString(R.string.metadata_current_listeners, new Object[] {
                    Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
            })).append(stringInfo).append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
                    Integer.valueOf(streaminfo.getPeakListeners())
            })).append(stringInfo).append(audio.getString(R.string.metadata_max_listeners, new Object[] {
                    Integer.valueOf(streaminfo.getMaxListeners())
            })).append(stringInfo).append(audio.getString(R.string.metadata_bitrate, new Object[] {
                    Integer.valueOf(streaminfo.getBitrate())
            })).toString();
        }
        // Stream info has no artist, album or year, so they are cleared to keep values from an
        // earlier item out of this dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        // The description comes from the item in both branches, never from the stream data.
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }

    final Audio56316 audio;
    final AudioItem item;
}
