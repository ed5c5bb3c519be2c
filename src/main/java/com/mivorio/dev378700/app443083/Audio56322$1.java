package com.mivorio.dev378700.app443083;

final class Audio56322$1 implements StreamInfoFetcher.StreamInfoListener
{

  Audio56322$1(final Audio56322 audio56322, final AudioItem audioItem)
  {
    audio = audio56322;
    item = audioItem;
  }

  @Override
  public final void onStreamInfo(final StreamInfo streamInfo)
  {
    audio.removeDialog(3);
    Audio56322.access$4400(audio);
    // The shared empty instance is handled the same as null.
    if (streamInfo != null && streamInfo != StreamInfo.empty())
    {
      final String s = System.getProperty("line.separator");
      // The song title is added after a blank line only when present, for example "Title", blank
      // line, "Song".
      if (streamInfo.getSongTitle().length() > 0)
      {
       audio.infoText = (item.getTitle() + s + s + streamInfo.getSongTitle());
      } else
      {
        audio.infoText = item.getTitle();
      }
      final StringBuilder stringbuilder = new StringBuilder();
      String s1;
      // Any nonzero status counts as online.
      if (streamInfo.getStatus() != 0)
      {
        s1 = audio.getString(R.string.metadata_status_online);
      } else
      {
        s1 = audio.getString(R.string.metadata_status_offline);
      }
     audio.infoStreamStats = stringbuilder.append(s1).append(s).append(audio.getString(R.string.metadata_current_listeners, new Object[] {
          Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())
        })).append(s).append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
          Integer.valueOf(streamInfo.getPeakListeners())
        })).append(s).append(audio.getString(R.string.metadata_max_listeners, new Object[] {
          Integer.valueOf(streamInfo.getMaxListeners())
        })).append(s).append(audio.getString(R.string.metadata_bitrate, new Object[] {
          Integer.valueOf(streamInfo.getBitrate())
        })).toString();
    } else
    {
      audio.infoText = item.getTitle();
     audio.infoStreamStats = "";
    }
   // Stream metadata has no artist, track or album, so these are cleared rather than left from an
   // earlier item.
   audio.infoArtist = "";
   audio.infoTrackTitle = "";
   audio.infoAlbum = "";
   audio.infoUrl = item.getUrl();
    Audio56322.access$4800(audio);
   audio.infoAvailable = true;
    Audio56322.access$5100(audio);
   audio.showDialog(2);
  }

  final Audio56322 audio;
  final AudioItem item;
}
