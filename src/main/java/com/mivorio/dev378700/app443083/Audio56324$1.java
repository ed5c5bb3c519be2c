package com.mivorio.dev378700.app443083;

final class Audio56324$1 implements StreamInfoReader.StreamInfoListener
{
    Audio56324$1(Audio56324 audio56324, AudioItem item)
    {
        this.audio = audio56324;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        audio.removeDialog(3);
        Audio56324.access$4400(audio);
        // The comparison is by reference, so only null or the exact getEmpty() instance takes the
        // title-only branch.
        if(streaminfo == null || streaminfo == com.mivorio.dev378700.app443083.StreamInfo.getEmpty())
        {
            audio.infoTitle = item.getTitle();
            audio.infoStreamStats = "";
        } else
        {
            // The platform separator keeps the lines consistent. Example: title "Song" and stream
            // title "Live" give "Song\n\nLive" where the separator is "\n".
            String stringInfo = System.getProperty("line.separator");
            if(streaminfo.getStreamTitle().length() > 0)
                audio.infoTitle = item.getTitle() + stringInfo + stringInfo + streaminfo.getStreamTitle();
            else
                audio.infoTitle = item.getTitle();
            // A server status of 0 shows the offline text; any other value shows online.
            audio.infoStreamStats = (new StringBuilder()).append(streaminfo.getServerStatus() == 0 ? audio.getString(R.string.metadata_status_offline) : audio.getString(R.string.metadata_status_online)).append(stringInfo).append(audio.getString(R.string.metadata_current_listeners, new Object[] {
                    Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
            })).append(stringInfo).append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
                    Integer.valueOf(streaminfo.getPeakListeners())
            })).append(stringInfo).append(audio.getString(R.string.metadata_max_listeners, new Object[] {
                    Integer.valueOf(streaminfo.getMaxListeners())
            })).append(stringInfo).append(audio.getString(R.string.metadata_bitrate, new Object[] {
                    Integer.valueOf(streaminfo.getBitrate())
            })).toString();
        }
        // Stream info has no artist, album or genre, so they are cleared to keep values from an
        // earlier item out of this dialog.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoDescription = item.getDescription();
        Audio56324.access$4800(audio);
        audio.trackInfoReady = true;
        Audio56324.access$5100(audio);
        audio.showDialog(2);
    }

    final Audio56324 audio;
    final AudioItem item;
}
