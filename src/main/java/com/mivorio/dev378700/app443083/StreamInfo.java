package com.mivorio.dev378700.app443083;

/**
 * A live stream's station details: the SHOUTcast status line (7.html) "current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate, song title". When a station
 * has no status page MetadataFetcher fills it from the stream's ICY headers. The one instance
 * returned by empty() stands for "nothing could be read"; listeners compare with it by identity.
 */
public class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads a SHOUTcast 7.html page: the text between the tags, split at the first six commas
	 * (the song title may hold commas). Returns null when the page is not such a line.
	 */
	static StreamInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++)
				numbers[i] = Integer.parseInt(fields[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	/** 0 when the station has no source connected (offline), anything else when online. */
	public int getStatus() {
		return status;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	/** In kbit/s. */
	public int getBitrate() {
		return bitrate;
	}

	/** The current song, never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
