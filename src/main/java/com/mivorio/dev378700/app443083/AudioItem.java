package com.mivorio.dev378700.app443083;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
	private final String title;
	private final String description;
	private final String url;
	private final TrackType type;
	private final String artist;
	private final String album;
	private final String year;

	AudioItem(String title, String description, String url, TrackType type, String artist, String album, String year) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** An item that matches no real track. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", null, "", "", "");
	}

	/** Null-safe equality of two items. */
	public static boolean areEqual(AudioItem a, AudioItem b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public TrackType getType() {
		return type;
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

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A file on a web server, which the cache can download; live streams are not. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	/** The track lives on the web, so its URL is worth sharing. */
	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.STREAM || type == TrackType.PODCAST;
	}

	/** True when the other item is this same track; never for null or the empty item. */
	public boolean isSameTrack(AudioItem other) {
		return type != null && equals(other);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return type == other.type && same(url, other.url) && same(title, other.title);
	}

	@Override
	public int hashCode() {
		return (url == null ? 0 : url.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
	}

	private static boolean same(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(type == null ? null : type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String description = in.readString();
			String url = in.readString();
			String type = in.readString();
			return new AudioItem(title, description, url, type == null ? null : TrackType.valueOf(type),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
