package com.mivorio.dev378700.app443083;

final class Audio56322$8 implements Runnable
{

  Audio56322$8(final Audio56322 audio56322, final AudioItem audioItem)
  {
    audio = audio56322;
    item = audioItem;
  }

  @Override
  public final void run()
  {
   audio.removeDialog(3);
    Audio56322.access$4400(audio);
    Audio56322.access$5100(audio);
   audio.infoText = item.getTitle();
   audio.infoArtist = "";
   audio.infoTrackTitle = "";
   audio.infoAlbum = "";
   audio.infoStreamStats = "";
   audio.infoUrl = item.getUrl();
    Audio56322.access$4800(audio);
   audio.infoAvailable = true;
   audio.showDialog(2);
  }

  final Audio56322 audio;
  final AudioItem item;
}
