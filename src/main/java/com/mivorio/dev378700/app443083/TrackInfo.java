package com.mivorio.dev378700.app443083;

/**
 * What a TrackInfoLoader found out about one track: the tags of a file or asset, or the title and
 * station details of a live stream. Any field may be null when the source does not carry it.
 */
public class TrackInfo {
	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String genre;
	private final String shoutcast;
	private final String description;

	public TrackInfo(String title, String artist, String album, String year, String genre, String shoutcast,
			String description) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
		this.shoutcast = shoutcast;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public String getGenre() {
		return genre;
	}

	/** The stream's status lines (online, listeners, bitrate); null for files. */
	public String getShoutcast() {
		return shoutcast;
	}

	public String getDescription() {
		return description;
	}
}
