package com.mivorio.dev378700.app443083;

final class Audio56322$7 implements TrackInfoListener
{

  Audio56322$7(final Audio56322 audio56322, final AudioItem audioItem)
  {
    audio = audio56322;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
   audio.removeDialog(3);
    Audio56322.access$4400(audio);
   audio.infoText = item.getTitle();
    if (trackInfo != null)
    {
     audio.infoArtist = trackInfo.getArtist();
     audio.infoTrackTitle = trackInfo.getTitle();
     audio.infoAlbum = trackInfo.getAlbum();
    } else
    {
     audio.infoArtist = "";
     audio.infoTrackTitle = "";
     audio.infoAlbum = "";
    }
   audio.infoStreamStats = "";
   audio.infoUrl = item.getUrl();
    Audio56322.access$4800(audio);
   audio.infoAvailable = true;
    Audio56322.access$5100(audio);
   audio.showDialog(2);
  }

  final Audio56322 audio;
  final AudioItem item;
}
