package com.mivorio.dev378700.app443083;

	/**
	 * This listener is called when the task to fetch track metadata from an
	 * audio file is complete and shows the track info dialog.
	 */
	final class Audio56325TrackInfoListener implements TrackInfoListener
	{
		// Hold a reference to the Audio56325 instance which started this task
		private final Audio56325 audio;
		Audio56325TrackInfoListener(Audio56325 audio, AudioItem audioItem)
		{
			this.audio = audio;
			this.audioItem = audioItem;
		}
		
		private final AudioItem audioItem;
	
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Remove the progress dialog
			audio.removeDialog(3);
			audio.gettingTrackInfoItem = null;
			
			// The title always comes from the audio item, never from the file's metadata.
			audio.trackInfoTitle = audioItem.getTitle();

			if(trackInfo != null)
			{
				// Set the metadata from the track information
				audio.trackInfoArtist = trackInfo.getArtist();
				audio.trackInfoAlbum = trackInfo.getAlbum();
				audio.trackInfoYear = trackInfo.getYear();
			}
			else
			{
				// The track information can't be obtained so leave it empty
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			// Cleared so stream details from an earlier track are not shown for a file.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = audioItem.getDescription();
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.trackInfoTask = null;
			audio.showDialog(2);
		}
	}
