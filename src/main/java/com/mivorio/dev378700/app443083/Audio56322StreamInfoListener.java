/*
 * Builds the Audio56316 title and stats text from one stream-info result for one AudioItem,
 * testing the non-empty case first. Artist, year and album are always blanked and the description
 * comes from the item. Every field is set before trackInfoTask is released and dialog 2 is shown.
 */
package com.mivorio.dev378700.app443083;

final class Audio56322StreamInfoListener implements MetadataFetcher.StreamInfoListener
{

  Audio56322StreamInfoListener(final Audio56316 activity, final AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }

  @Override
  public final void onStreamInfo(final StreamInfo streamInfo)
  {
    audio.removeDialog(3);
    audio.gettingTrackInfo = null;
    // The test is by reference, so a StreamInfo whose content matches empty() but which is a
    // different object still takes this branch.
    if (streamInfo != null && streamInfo != StreamInfo.empty())
    {
      final String newline = System.getProperty("line.separator");
      if (streamInfo.getSongTitle().length() > 0)
      {
       // Two separators leave a blank line between the item title and the song title; an empty
       // song title keeps the item title alone.
       audio.trackInfoTitle = (item.getTitle() + newline + newline + streamInfo.getSongTitle());
      } else
      {
        audio.trackInfoTitle = item.getTitle();
      }
      final StringBuilder stringbuilder = new StringBuilder();
      String status;
      // Any non-zero status counts as online; only 0 gives the offline string.
      if (streamInfo.getStatus() != 0)
      {
        status = audio.getString(R.string.metadata_status_online);
      } else
      {
        status = audio.getString(R.string.metadata_status_offline);
      }
     audio.trackInfoShoutcast = stringbuilder.append(status).append(newline).append(audio.getString(R.string.metadata_current_listeners, new Object[] {
          Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())
        })).append(newline).append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
          Integer.valueOf(streamInfo.getPeakListeners())
        })).append(newline).append(audio.getString(R.string.metadata_max_listeners, new Object[] {
          Integer.valueOf(streamInfo.getMaxListeners())
        })).append(newline).append(audio.getString(R.string.metadata_bitrate, new Object[] {
          Integer.valueOf(streamInfo.getBitrate())
        })).toString();
    } else
    {
      // Null or empty() info gives the bare item title and no stats text.
      audio.trackInfoTitle = item.getTitle();
     audio.trackInfoShoutcast = "";
    }
   audio.trackInfoArtist = "";
   audio.trackInfoYear = "";
   audio.trackInfoAlbum = "";
   audio.trackInfoDescription = item.getDescription();
    audio.trackInfoScrollY = 0;
   audio.showingTrackInfo = true;
    audio.trackInfoTask = null;
   audio.showDialog(2);
  }

  final Audio56316 audio;
  final AudioItem item;
}
