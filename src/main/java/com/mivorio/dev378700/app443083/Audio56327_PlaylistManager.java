/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent's action string and reporting each outcome as a broadcast.
 * onHandleIntent sends LOAD to loadPlaylist and SAVE to savePlaylist, and handles EXPAND itself by
 * building a new playlist from four string-array resources. A successful load or expand becomes
 * the static current playlist, which later EXPAND and SAVE requests read. Each status change goes
 * through setStatus, which keeps it in a field and in private shared preferences so the static
 * getStatus helpers can read it from any context. CANCEL is handled in onStartCommand on the main
 * thread and sets flags that the worker checks after its work returns.
 */
package com.mivorio.dev378700.app443083;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56327_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, which is why it
	 * is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value given to setStatus; broadcastError and the NOT_LOADED broadcast send its name, so
	 * it must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every loadPlaylist and savePlaylist call; cancellation writes its state field
	 * directly rather than calling a method.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created for each EXPAND request; a cancel() on it is only noticed after build() returns.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives any one service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio56327_PlaylistManager() {
		super("Audio56327_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // if we're saving an expanded playlist we do not want to be doing anything to interrupt that
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled even while saving.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so CANCEL takes effect at once
			// instead of waiting behind the request being handled.
			if ("com.mivorio.dev378700.app443083.Audio56327.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed on here and reaches onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			if ("com.mivorio.dev378700.app443083.Audio56327.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				// Defaults to 24 h. A value of 0 or less turns off the staleness
				// check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Checked only after loadPlaylist returns, so a cancel that arrives mid-load
					// discards even a loaded playlist and overwrites the status set by
					// loadPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev378700.app443083.Audio56327.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out, so receivers that call
							// getCurrentPlaylist see the new playlist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// just broadcast failure
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev378700.app443083.Audio56327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing came back, for example STALE versus
						// NOT_FOUND, as set in loadPlaylist.
						broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev378700.app443083.Audio56327.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever an earlier LOAD or EXPAND left as the current playlist.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept so the error broadcasts after expansion can name the playlist they
					// concern.
					final String playlistId = currentPlaylist.getId();
					// A missing resource id is 0, which is not valid; getStringArray throws
					// Resources.NotFoundException for it, caught below as ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
					// save only when explicitly requested and the filename isn't empty
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before this point stops the request before any
					// resources are read or an expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						playlist = null;
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// create expander for this new playlist
							expander = new Playlist.PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
							if (expander != null) {
								try {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] desc = resources.getStringArray(descResId);
									final String[] types = resources.getStringArray(typesResId);
									// Description, shuffle mode, repeat mode and owner are copied
									// from the current playlist, as are the id and name via the
									// constructor; only the tracks come from the four resource
									// arrays.
									playlist = expander.setDescription(currentPlaylist.getDescription())
											.setShuffleMode(currentPlaylist.getShuffleMode())
											.setRepeatMode(currentPlaylist.getRepeatMode())
											.setOwner(currentPlaylist.getOwner())
											.addTracks(files, titles, desc, types)
											.build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Cancellation takes priority over a playlist that was built anyway.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev378700.app443083.Audio56327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							// save the current playlist to the specified file
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// just broadcast failure
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev378700.app443083.Audio56327.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				// Saves whatever the current playlist is; if none was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.mivorio.dev378700.app443083.Audio56327.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when it loads and is fresh; otherwise it returns null, with the
	 * status set to STALE, ERROR_LOADING or NOT_FOUND. If the loader was cancelled, the status
	 * stays as the caller left it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before loading, so the time the load takes is not counted in the age.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = currentTime - loader.timestamp;
					// A timestamp in the future (age < 0) also counts as stale. Example: maxAge
					// 86400000, saved 90000000 ms ago, so STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Reached also when maxAge is 0 or less, whatever the timestamp.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns through one of two paths: success broadcasts PLAYLIST_SAVED and returns early, while
	 * a null playlist, a null or empty filename or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader here, with the status already SAVING, means onDestroy leaves
			// this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev378700.app443083.Audio56327.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is current before the next step or
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Must match the file name and key read by getStatus.
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev378700.app443083.Audio56327.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
	 * if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev378700.app443083.Audio56327.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status once, so both comparisons test the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends the current status as the reason; filename and playlist id are added only when
	 * non-null, so LOAD errors carry a filename and EXPAND errors a playlist id.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev378700.app443083.Audio56327.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

}
