/*
 * An IntentService that loads a playlist from a file, builds an expanded copy of the current
 * playlist from string-array resources, and saves a playlist to a file, each as an action run one
 * at a time on its worker thread. Results go out as broadcasts in the default category. A loaded
 * or expanded playlist is kept in a static field that outlives any one service instance and that
 * the expand and save actions read. Every status change is also written to shared preferences, so
 * other components can read it through the static query helpers. Cancel requests are acted on in
 * onStartCommand, on the main thread, by flagging the tasks the worker is running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio56328_PlaylistManager extends IntentService {

	/**
	 * Preferences file and key under which setStatus stores the status name and getStatus reads it
	 * back.
	 */
	static final String PREFS_NAME = "com.mivorio.dev378700.app443083.Audio56328.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev378700.app443083.Audio56328.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app443083.Audio56328.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app443083.Audio56328.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app443083.Audio56328.PlaylistManager.action.CANCEL";

	/**
	 * Set only by a cancel request, on the main thread; nothing here clears it, so every later
	 * load or expand in this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
	 * read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it keeps its value across service instances; a load or expand replaces it only on
	 * success.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static final String EXTRA_PREFIX = "com.mivorio.dev378700.app443083.PlaylistManager.extra.";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Age limit in milliseconds; a value of zero or less turns off the stale check in
	 * loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	static final String BROADCAST_PREFIX = "com.mivorio.dev378700.app443083.Audio56328.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public Audio56328_PlaylistManager() {
		super("Audio56328_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader object is doing the save, so it is not marked cancelled; a
		// running expander is still cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null) {
				if (fileTask.isPending() || fileTask.isRunning()) {
					fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A cancel intent is handled here, before it is queued, so it can reach a task the worker
		// is already running. It still goes to super and is queued, but onHandleIntent matches no
		// branch for it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename never reaches the loader and is reported as
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);

				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load returns, so a cancel that arrives
					// mid-load wins even if a playlist came back. A cancelled expander left over
					// from an earlier expand also counts.
					if (cancelled ||
							(fileTask != null && fileTask.isCancelled()) ||
							(expandTask != null && expandTask.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);

					} else if (playlist != null) {
						// loadPlaylist() has already set the status to FRESH.

						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}

					} else {
						// The status extra tells receivers why nothing was loaded: STALE,
						// NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					final String playlistID = srcPlaylist.getId();

					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives true for the first test, so the extra alone
					// decides; savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;

					// The cancel flag is checked before any work; the task's own cancelled state
					// is checked after building.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, srcPlaylist.getId());
						return;
					} else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistExpander(srcPlaylist.getId(), srcPlaylist.getName());
							if (expandTask != null) {
								// getStringArray throws Resources.NotFoundException for an ID that
								// does not exist, such as the default 0; newPlaylist then stays null
								// and ends in ERROR_EXPANDING.
								try {
									final String[] srcTrackNames = resources.getStringArray(filesResID);
									final String[] srcTrackTitles = resources.getStringArray(titlesResID);
									final String[] srcTrackDescrs = resources.getStringArray(descrsResID);
									final String[] srcTrackTypes = resources.getStringArray(typesResID);
									newPlaylist = expandTask.
											setDescription(srcPlaylist.getDescription()).
											setShuffleMode(srcPlaylist.getShuffleMode()).
											setRepeatMode(srcPlaylist.getRepeatMode()).
											setOwner(srcPlaylist.getOwner()).
											addTracks(srcTrackNames, srcTrackTitles, srcTrackDescrs, srcTrackTypes).
											build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// A cancel during building can leave newPlaylist set, but cancellation still
					// takes priority over success.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistID);

					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
							sendBroadcast(broadcast);
						}

						// Saving runs after the expanded broadcast, so the status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded or expanded yet, currentPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameters.
	 */
	private Playlist loadPlaylist(final String filename, final long maxFileAge) {
		Playlist pl = null;

		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the file's age.
				final long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.isFailed()) {
					final long fileAge = now - fileTask.timestamp;
					// With the default limit of 86,400,000 ms and a file stamped 25 hours ago,
					// fileAge is 90,000,000, so the status is STALE and null is returned. A
					// timestamp in the future gives a negative age and is also stale.
					if (maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its supertype, so a missing
				// file is told apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * Handle action Save in the provided background thread with the provided
	 * parameters.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileTask makes the saver the task that cancel requests and onDestroy act
			// on.
			fileTask = new Playlist.PlaylistLoader(pl);

			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);

				// Reached only when save returns without an exception.
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * The status is kept in the volatile field for this service and committed synchronously, so a
	 * component calling getStatus sees the change as soon as this returns; the commit blocks the
	 * worker thread.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra is read from the field at send time, so each caller sets the status before
	 * calling this. A null filename or playlist ID is left out of the broadcast.
	 */
	private void sendError(final String filename, final String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(broadcast);
	}
}
