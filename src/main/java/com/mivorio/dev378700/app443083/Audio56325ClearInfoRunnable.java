package com.mivorio.dev378700.app443083;

	/**
	 * Shows the track info dialog with only the title and description of the
	 * audio item, without any further metadata.
	 */
	final class Audio56325ClearInfoRunnable implements Runnable
	{
		// Hold a reference to the Audio56325 instance which started this task
		private final Audio56325 audio;
		Audio56325ClearInfoRunnable(Audio56325 audio, AudioItem audioItem)
		{
			this.audio = audio;
			this.audioItem = audioItem;
		}
		
		private final AudioItem audioItem;
	
		
		@Override
		public final void run()
		{
			// Remove the progress dialog
			audio.removeDialog(3);
			audio.gettingTrackInfoItem = null;
			audio.trackInfoTask = null;
			// Every track info field is set here, so nothing from an earlier track shows alongside
			// the bare title and description.
			audio.trackInfoTitle = audioItem.getTitle();
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = audioItem.getDescription();
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
