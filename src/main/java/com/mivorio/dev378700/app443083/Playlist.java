package com.mivorio.dev378700.app443083;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A section's list of tracks, with the current track, the play order (shuffled or not), the
 * repeat mode and the player's state. Playlists are made by PlaylistExpander and stored by
 * PlaylistLoader.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum LoadMode { AUTOMATIC }
	/** Why the player moves on: the user asked (MANUAL) or a track ended (AUTOMATIC). */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	private final String id;
	private final String name;
	private final String description;
	private final String owner;
	private final List<AudioItem> items;
	/** The shuffled play order, a permutation of the item indexes; null until first shuffled. */
	private int[] shuffleOrder;
	private int currentIndex = -1;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private Playlist(String id, String name, String description, String owner, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.owner = owner;
		this.items = items;
	}

	/**
	 * True when the section's list must go through its playlist manager, which is when one of its
	 * entries is a podcast feed that expanding turns into episodes.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		final String[] types = context.getResources().getStringArray(typesResId);
		final String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.fromName(types[i]) == TrackType.PODCAST)
				return true;
		}
		return false;
	}

	/** Called before comparing playlists; a playlist keeps no cached comparison state. */
	public static void prepareComparison() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getOwner() {
		return owner;
	}

	/** The assets folder of the section's bundled tracks: the part of the id before its '/'. */
	public String getFolder() {
		final int slash = (id == null) ? -1 : id.indexOf('/');
		return (slash < 0) ? null : id.substring(0, slash);
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public String getUrlAt(int index) {
		return getItem(index).getUrl();
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUrl().equals(url))
				return i;
		}
		return -1;
	}

	/** The same logical playlist (same id), whatever its tracks. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same places. */
	public boolean hasSameItems(Playlist other) {
		return isSamePlaylist(other) && items.equals(other.items);
	}

	/** True only for this very instance. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** True for this instance, or a list shuffled into the same order. */
	public boolean sharesShuffleOrder(Playlist other) {
		return this == other || (other != null && shuffleOrder != null
				&& java.util.Arrays.equals(shuffleOrder, other.shuffleOrder));
	}

	public AudioService.PlaybackState getState() {
		return state;
	}

	public void setState(AudioService.PlaybackState state) {
		this.state = state;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	/** Keeps an existing shuffled order; the first switch to SHUFFLE makes one. */
	public void setShuffleMode(ShuffleMode mode) {
		shuffleMode = mode;
		if (mode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.length != items.size()))
			shuffle();
	}

	/** Makes a new random play order. */
	public void shuffle() {
		final List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		Collections.shuffle(order);
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++)
			shuffleOrder[i] = order.get(i);
	}

	/**
	 * Moves to the next track of the play order. ONE_TRACK repeats the current track when it ended;
	 * at the end of the order ALL_TRACKS starts again and OFF stays. False when it didn't move on.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		return step(1);
	}

	/** Moves to the previous track of the play order; at its start ALL_TRACKS goes to the end. */
	public boolean previous() {
		return !items.isEmpty() && step(-1);
	}

	private boolean step(int direction) {
		final int count = items.size();
		int position = positionInOrder(currentIndex);
		if (position < 0) {
			position = (direction > 0) ? 0 : count - 1;
		} else {
			position += direction;
			if (position < 0 || position >= count) {
				if (repeatMode != RepeatMode.ALL_TRACKS)
					return false;
				position = (position + count) % count;
			}
		}
		currentIndex = indexAtPosition(position);
		return true;
	}

	private boolean shuffled() {
		return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.length == items.size();
	}

	private int positionInOrder(int index) {
		if (!isValidIndex(index) || !shuffled())
			return isValidIndex(index) ? index : -1;
		for (int position = 0; position < shuffleOrder.length; position++) {
			if (shuffleOrder[position] == index)
				return position;
		}
		return -1;
	}

	private int indexAtPosition(int position) {
		return shuffled() ? shuffleOrder[position] : position;
	}

	/**
	 * Builds a playlist. A screen builds it at once from its four track arrays (constructed with a
	 * Context); a playlist manager copies an existing playlist's details and adds the tracks on its
	 * worker thread, where podcast feeds are fetched and turned into their episodes. The worker's
	 * build can be cancelled from another thread.
	 */
	public static class PlaylistExpander {
		private enum Progress { PENDING, RUNNING, DONE }

		private static final int TIMEOUT_MILLISECS = 15000;

		private String id;
		private String name;
		private String description;
		private String owner;
		private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private RepeatMode repeatMode = RepeatMode.OFF;
		private final List<String[]> tracks = new ArrayList<String[]>();
		private volatile Progress progress = Progress.PENDING;
		private volatile boolean cancelled;
		private volatile HttpURLConnection feedConnection;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Names the playlist; a screen's name is also the playlist's id. */
		public PlaylistExpander setName(String name) {
			this.name = name;
			if (id == null)
				id = name;
			return this;
		}

		public PlaylistExpander setDescription(String description) {
			this.description = description;
			return this;
		}

		/** A section's playlist is always loaded by its manager as needed, so the mode changes nothing. */
		public PlaylistExpander setLoadMode(LoadMode mode) {
			return this;
		}

		public PlaylistExpander setShuffleMode(ShuffleMode mode) {
			shuffleMode = mode;
			return this;
		}

		public PlaylistExpander setRepeatMode(RepeatMode mode) {
			repeatMode = mode;
			return this;
		}

		public PlaylistExpander setOwner(String owner) {
			this.owner = owner;
			return this;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/** Adds one track per entry of the four parallel arrays; extra entries of a longer array are left out. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			final int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
			for (int i = 0; i < count; i++)
				tracks.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
			return this;
		}

		/** The playlist, or null when a track type is unknown, a feed can't be read or the build was cancelled. */
		public Playlist build() {
			progress = Progress.RUNNING;
			try {
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (String[] track : tracks) {
					if (cancelled)
						return null;
					final TrackType type = TrackType.fromName(track[3]);
					if (type == TrackType.PODCAST)
						items.addAll(readFeed(track[0]));
					else
						items.add(new AudioItem(track[1], track[2], track[0], type, null, null, null));
				}
				if (cancelled || id == null)
					return null;
				final Playlist playlist = new Playlist(id, name, description, owner, items);
				playlist.setRepeatMode(repeatMode);
				playlist.setShuffleMode(shuffleMode);
				return playlist;
			} catch (IllegalArgumentException e) {
				return null;
			} catch (IOException e) {
				return null;
			} catch (XmlPullParserException e) {
				return null;
			} finally {
				progress = Progress.DONE;
			}
		}

		/** The episodes of an RSS 2.0 feed: each item with an enclosure becomes a remote track. */
		private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
			final List<AudioItem> episodes = new ArrayList<AudioItem>();
			final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			feedConnection = connection;
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				String channel = null;
				String title = null, text = null, url = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (cancelled)
						throw new InterruptedIOException("cancelled");
					final String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							inItem = true;
							title = text = url = null;
						} else if ("enclosure".equals(tag) && inItem) {
							url = parser.getAttributeValue(null, "url");
						} else if ("title".equals(tag) && !inItem && channel == null) {
							channel = parser.nextText();
						} else if ("title".equals(tag) && inItem) {
							title = parser.nextText();
						} else if ("description".equals(tag) && inItem) {
							text = parser.nextText();
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						inItem = false;
						if (url != null)
							episodes.add(new AudioItem(title, text, url, TrackType.REMOTE, channel, channel, null));
					}
				}
			} finally {
				connection.disconnect();
			}
			return episodes;
		}

		/** Stops the build; a feed being read is disconnected. */
		public void cancel() {
			cancelled = true;
			final HttpURLConnection connection = feedConnection;
			if (connection != null)
				connection.disconnect();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return progress == Progress.PENDING;
		}

		public boolean isRunning() {
			return progress == Progress.RUNNING;
		}
	}

	/**
	 * Loads a playlist from, or saves one to, a JSON file in the app's files folder. The file keeps
	 * the time it was saved, which the managers compare with their maximum age. The state is set
	 * to CANCELLED from another thread to stop a load; nothing overwrites CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoadState state = LoadState.PENDING;
		/** When the loaded playlist was saved, in milliseconds since the epoch. */
		volatile long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none. Content that can't be read makes it FAILED. */
		public void load(Context context, String fileName) throws IOException {
			if (!moveTo(LoadState.RUNNING))
				return;
			final InputStream in = context.openFileInput(fileName);
			try {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
					if (isCancelled())
						return;
					bytes.write(buffer, 0, read);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("savedAt");
				moveTo(LoadState.DONE);
			} catch (JSONException e) {
				json = null;
				moveTo(LoadState.FAILED);
			} finally {
				in.close();
			}
		}

		/** The loaded playlist, or null when nothing was loaded. */
		public Playlist getPlaylist(Context context) throws IOException {
			if (json == null || isCancelled())
				return null;
			try {
				final JSONArray array = json.getJSONArray("items");
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					final JSONObject item = array.getJSONObject(i);
					items.add(new AudioItem(item.optString("title", null), item.optString("description", null),
							item.getString("url"), TrackType.valueOf(item.getString("type")),
							item.optString("artist", null), item.optString("album", null), item.optString("year", null)));
				}
				final Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null),
						json.optString("description", null), json.optString("owner", null), items);
				loaded.currentIndex = json.getInt("currentIndex");
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.state = AudioService.PlaybackState.valueOf(json.getString("state"));
				final JSONArray order = json.optJSONArray("shuffleOrder");
				if (order != null) {
					loaded.shuffleOrder = new int[order.length()];
					for (int i = 0; i < order.length(); i++)
						loaded.shuffleOrder[i] = order.getInt(i);
				}
				return loaded;
			} catch (JSONException e) {
				throw new IOException("not a saved playlist: " + e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new IOException("not a saved playlist: " + e.getMessage());
			}
		}

		/** Writes the playlist given to the constructor, with its index, modes, state and shuffled order. */
		public void save(Context context, String fileName) throws IOException {
			moveTo(LoadState.RUNNING);
			try {
				final JSONObject out = new JSONObject();
				out.put("savedAt", System.currentTimeMillis());
				out.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description);
				out.put("owner", playlist.owner).put("currentIndex", playlist.currentIndex);
				out.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name());
				out.put("state", playlist.state.name());
				final JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("title", item.getTitle()).put("description", item.getDescription())
							.put("url", item.getUrl()).put("type", item.getType().name()).put("artist", item.getArtist())
							.put("album", item.getAlbum()).put("year", item.getYear()));
				}
				out.put("items", items);
				if (playlist.shuffleOrder != null) {
					final JSONArray order = new JSONArray();
					for (int index : playlist.shuffleOrder)
						order.put(index);
					out.put("shuffleOrder", order);
				}
				final OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				moveTo(LoadState.DONE);
			} catch (JSONException e) {
				moveTo(LoadState.FAILED);
				throw new IOException(e.getMessage());
			}
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		/** Sets the state unless the loader was cancelled; false when it was. */
		private synchronized boolean moveTo(LoadState next) {
			if (state == LoadState.CANCELLED)
				return false;
			state = next;
			return true;
		}
	}
}
