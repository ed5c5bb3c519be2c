package com.mivorio.dev378700.app443083;

/**
 * Fills the info fields from stream metadata, then removes dialog 3 and shows dialog 2.
 */
final class Audio56327$1 implements MetadataFetcher.StreamInfoListener {
	final Audio56327 audio;
	final AudioItem item;

	Audio56327$1(Audio56327 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.removeDialog(3);
		Audio56327.access$4400(audio);
		// Compared by reference: only null or the object returned by getEmpty counts as no
		// metadata.
		if (streamInfo == null || streamInfo == StreamInfo.getEmpty()) {
			audio.infoTitle = item.getTitle();
			audio.infoStreamStatus = "";
		} else {
			StringBuilder sb;
			String lineSep = System.getProperty("line.separator");
			// The current song goes below the title after a blank line, giving "Title", "",
			// "Song".
			if (streamInfo.getCurrentSong().length() > 0) {
				sb = new StringBuilder();
				audio.infoTitle = sb.append(item.getTitle()).append(lineSep).append(lineSep).append(streamInfo.getCurrentSong()).toString();
			} else {
				audio.infoTitle = item.getTitle();
			}
			StringBuilder sb2 = new StringBuilder();
			// Any nonzero status reads as online.
			if (streamInfo.getStatus() != 0) {
				sb = new StringBuilder();
				sb2 = sb2.append(sb.append(audio.getString(R.string.metadata_status_online)).append(lineSep).toString());
			} else {
				sb = new StringBuilder();
				sb2 = sb2.append(sb.append(audio.getString(R.string.metadata_status_offline)).append(lineSep).toString());
			}
			sb = new StringBuilder();
			// Each status line ends with a line separator; the bitrate line comes last without
			// one, so the text has no trailing blank line.
			sb2 = sb2.append(sb.append(audio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())})).append(lineSep).toString()).append(new StringBuilder().append(audio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.getPeakListeners())})).append(lineSep).toString()).append(new StringBuilder().append(audio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.getMaxListeners())})).append(lineSep).toString());
			sb = new StringBuilder();
			audio.infoStreamStatus = sb2.append(sb.append(audio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.getBitrate())})).toString()).toString();
		}
		// Cleared so values from an earlier lookup do not remain.
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoDescription = item.getDescription();
		Audio56327.access$4800(audio);
		audio.infoReady = true;
		Audio56327.access$5100(audio);
		audio.showDialog(2);
	}
}
