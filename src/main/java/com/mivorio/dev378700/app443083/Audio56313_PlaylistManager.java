package com.mivorio.dev378700.app443083;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND, SAVE and CANCEL requests one at a time on the IntentService worker thread.
 * Results go out as broadcasts, and each status is also saved to shared preferences so other
 * classes in the package can read it through getStatus.
 */
public class Audio56313_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist stays in memory after this service stops, which happens once its
	 * request queue is empty.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Nothing in this class clears it, so LOAD or EXPAND requests handled later by the same
	 * instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio56313_PlaylistManager() {
		super("Audio56313_PlaylistManager");
	}
	
	/**
	 * Sets loaded playlist.
	 * Package private so that it can only be set by other classes in same package.
	 * @param playlist the playlist to set as loaded.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Gets loaded playlist.
	 * Package private so that it can only be retrieved by other classes in same package.
	 * @return loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel builder and loader if, for some reason, they are still busy when the service is destroyed
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Ignore all parameters passed except action
		// Cancellation events are dispatched to any running expander or loader
		if (intent != null && "com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels the loader and expander again
			// if they are still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String inputFile = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				// The default is 24 hours. A value of 0 or less turns off
				// the freshness check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends in ERROR_LOADING without creating a loader.
				if (inputFile != null && !"".equals(inputFile)) {
					final Playlist playlist = loadPlaylist(inputFile, maxAge);
					// Report cancellation if this request or a running loader or expander was cancelled
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set loaded playlist before broadcasting
								setLoadedPlaylist(playlist);
								broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", inputFile);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra is whatever loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", inputFile);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Cancellation is reported as an ERROR broadcast with status
						// CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inputFile, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFile, null);
				}
			} else if ("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// By default the playlist to expand is the one in memory
				Playlist playlistToExpand = loadedPlaylist;
				Playlist newPlaylist = null;
				// EXPAND works only on a playlist already in memory. Without one, it reports
				// ERROR_EXPANDING with neither a filename nor an id.
				if (playlistToExpand != null) {
					String loadedPlaylistId = playlistToExpand.getId();
					// A missing resource id extra defaults to 0, which is never a valid resource
					// id. The Resources.NotFoundException that getStringArray throws for it is
					// caught below, and the null playlist is reported as ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =  intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =  intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =  intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Do not expand the playlist if the request was cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in a field so onStartCommand or onDestroy can
							// cancel it while it is building.
							playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName());
							if (playlistBuilder != null) {
								try {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The description, modes and owner are carried over,
									// then tracks are added from the four parallel resource arrays.
									newPlaylist = playlistBuilder.setDescription(playlistToExpand.getDescription()).setShuffleMode(playlistToExpand.getShuffleMode()).setRepeatMode(playlistToExpand.getRepeatMode()).
												setOwner(playlistToExpand.getOwner()).addTracks(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Cancellation detection allows for aborting tracklist saving, after playlist is expanded
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set expanded playlist before broadcasting
							setLoadedPlaylist(newPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, and it sends its own SAVED
						// or ERROR broadcast.
						if (savePlaylist) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is in memory, this ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Loads playlist from file.
	 * @param filename filename to load playlist from.
	 * @param maxAge maximum age of playlist to load.
	 * @return loaded playlist or null if playlist could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// This local variable hides the static field. The caller decides whether the result
		// becomes the loaded playlist.
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the data age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Only continue if loading was neither cancelled nor failed
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Check is loaded playlist is fresh
					// If it is not fresh do not load playlist
					final long dataAge = now - playlistLoader.timestamp;
					// For example, with maxAge 86400000 and a timestamp 25 hours old, dataAge is
					// 90000000, so the playlist is STALE. A timestamp in the future gives a
					// negative age and is also treated as stale.
					if (maxAge > 0 && (dataAge < 0 || dataAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Saves the given playlist to a file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast playlist saved event
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					// Returning here skips the error broadcast below. An IOException falls through
					// to it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets playlist status.
	 * @param newStatus The new status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// commit writes synchronously, so getStatus called right afterwards sees the new value.
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A status describing the state of the loaded playlist.
	 * Package private so that it can only be retrieved by other classes in same package.
	 * @param contextWrapper application context.
	 * @return playlist status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			currentStatus = PlaylistStatus.valueOf(preferences.
							getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}
	
	/**
	 * Indicates whether an expanding operation is in progress.
	 * @param contextWrapper application context.
	 * @return true if currently busy expanding a playlist, otherwise false.
 	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// This reads the saved status, so it stays EXPANDING if the process ends during an expand.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether a load or expanding operation is in progress.
	 * @param contextWrapper application context.
	 * @return true if currently busy loading or expanding a playlist, otherwise false.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether a saving or expanding operation is in progress.
	 * @param contextWrapper application context.
	 * @return true if currently busy saving or expanding a playlist, otherwise false.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends an error broadcast message with the specified details.
	 * @param filename filename of playlist, if not loaded or passed.
	 * @param playlistId playlist id of playlist, if not found or passed.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast error event
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This uses the current status field, so callers set the status before calling.
		broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
