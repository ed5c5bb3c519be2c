/*
 * Runs playlist loading, expanding and saving as queued background work in an IntentService,
 * handling LOAD, EXPAND and SAVE one at a time on its worker thread, while CANCEL is acted on at
 * once in onStartCommand. The current playlist is shared through a static field rather than intent
 * extras, so EXPAND and SAVE work on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left
 * there. Each step records a PlaylistStatus in a volatile field and also persists it to
 * SharedPreferences, so other components can query it through readStatus and its helpers. Outcomes
 * are reported by broadcasts carrying the status, filename or playlist id.
 */
package com.mivorio.dev378700.app443083;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56317_PlaylistManager extends IntentService {
	/**
	 * The name passed to the superclass is used by IntentService to name its worker thread.
	 */
	public Audio56317_PlaylistManager() {
		super("Audio56317_PlaylistManager");
	}

	// Static field retaining a reference to the current Playlist object, which is not passed in Intent extras
	private static Playlist s_currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		s_currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return s_currentPlaylist;
	}

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader m_loadTask;
	private volatile Playlist.PlaylistExpander m_expandTask;

	/**
	 * Nothing in this class resets it, so once a CANCEL arrives, later LOAD and EXPAND work in the
	 * same service instance reports as cancelled.
	 */
	private volatile boolean m_cancelled;

	@Override public void onCreate() {
		super.onCreate();
	}

	@Override public void onDestroy() {
		// During SAVING, m_loadTask holds the saver created in savePlaylist, so it is not marked
		// cancelled and an in-progress save is left to finish.
		if (m_status != PlaylistStatus.SAVING) {
			if (m_loadTask != null && (m_loadTask.isPending() || m_loadTask.isRunning())) {
				m_loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (m_expandTask != null && (m_expandTask.isPending() || m_expandTask.isRunning())) {
			m_expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect even
	 * while earlier intents are still waiting or running; it is still passed to super and reaches
	 * onHandleIntent, which does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev378700.app443083.Audio56317.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation has to be dealt with here so we can get it done asap if needed (ie, queued up behind other actions)
				m_cancelled = true;

				if (m_loadTask != null) {
					m_loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (m_expandTask != null) {
					m_expandTask.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev378700.app443083.Audio56317.PlaylistManager.action.LOAD".equals(action)) {
				saveStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

				if (filename == null || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the null result, since a cancelled load also
					// returns null; the expander is checked too because a CANCEL may have hit an
					// expand task left from earlier work.
					if (m_cancelled || (m_loadTask != null && m_loadTask.isCancelled()) || (m_expandTask != null && m_expandTask.isCancelled())) {
						// Cancelled while loading
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist == null) {
						// Not cancelled, so null means the playlist was stale, missing or unreadable
						final Intent notLoadedBroadcastIntent = new Intent();
						notLoadedBroadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedBroadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", m_status.name());
						notLoadedBroadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedBroadcastIntent);

					} else if (playlist != null) { // implies still fresh
						final Intent loadedBroadcastIntent = new Intent();
						loadedBroadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56317.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						s_currentPlaylist = playlist;
						loadedBroadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedBroadcastIntent);
					}
				}
			} else if ("com.mivorio.dev378700.app443083.Audio56317.PlaylistManager.action.EXPAND".equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);

				// Taking a local copy keeps the playlist being expanded fixed even if the static
				// field is replaced meanwhile.
				final Playlist playlistToExpand = s_currentPlaylist;
				Playlist playlistToBroadcastAsExpanded = null;

				if (playlistToExpand == null) {
					// Probably shouldn't happen
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					final String playlistId = playlistToExpand.getId();

					// Retrieve resource ids
					final int fileListResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleListResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionListResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeListResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// If saving the expanded playlist then will need a filename to save it under
					final String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
					// Saving happens only if the flag extra is true, defaulting to false, and the
					// filename is not empty.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (m_cancelled) {
						// Cancelled before we got around to expanding
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
						return;

					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							m_expandTask = new Playlist.PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName());
							if (m_expandTask != null) {
								try {
									// All four arrays are read before building, so one missing
									// resource aborts the whole expansion with no partial
									// playlist.
									final String[] files = resources.getStringArray(fileListResId);
									final String[] titles = resources.getStringArray(titleListResId);
									final String[] descriptions = resources.getStringArray(descriptionListResId);
									final String[] trackTypes = resources.getStringArray(trackTypeListResId);

									// Create the expanded playlist from the resources
									playlistToBroadcastAsExpanded =
											m_expandTask.setDescription(playlistToExpand.getDescription())
											.setShuffleMode(playlistToExpand.getShuffleMode())
											.setRepeatMode(playlistToExpand.getRepeatMode())
											.setOwner(playlistToExpand.getOwner())
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								} catch (Resources.NotFoundException nfe) {
									nfe.printStackTrace();
								}

							}
						}
					}

					// Cancellation is tested before success, so a cancel that lands while building
					// wins over a result.
					if (m_expandTask != null && m_expandTask.isCancelled()) {
						// Cancelled while expanding
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlistToBroadcastAsExpanded != null) {
						// Expanded ok (cancellation now does nothing, it's just too late)
						saveStatus(PlaylistStatus.EXPANDED);

						// Broadcast a notification that we're done
						final Intent expandedBroadcastIntent = new Intent();
						if (playlistToBroadcastAsExpanded != null) {
							expandedBroadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist see the expanded playlist.
							s_currentPlaylist = playlistToBroadcastAsExpanded;
							expandedBroadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlistToBroadcastAsExpanded.getId());
							sendBroadcast(expandedBroadcastIntent);
						}

						// If requested, save the expanded playlist
						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast and moves the status on
							// through SAVING to SAVED or ERROR_SAVING, with its own broadcast.
							savePlaylist(playlistToBroadcastAsExpanded, filename);
						}

					} else {
						// Some other kind of error must have occured
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev378700.app443083.Audio56317.PlaylistManager.action.SAVE".equals(action)) {
				saveStatus(PlaylistStatus.SAVING);

				// A null current playlist or missing filename is handled by savePlaylist as
				// ERROR_SAVING.
				final Playlist playlist = s_currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev378700.app443083.Audio56317.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation carried out in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read.
	 * m_status records which of these happened.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist result = null;

		m_loadTask = new Playlist.PlaylistLoader();

		if (m_loadTask != null) {
			try {
				// The time is taken before loading; the age is this time minus the loader's
				// timestamp.
				long milliSecsSinceEpoch = System.currentTimeMillis();
				m_loadTask.load(this, filename);
				if (!m_loadTask.isCancelled() && !m_loadTask.isFailed()) {
					long milliSecsSinceGeneration = milliSecsSinceEpoch - m_loadTask.timestamp;
					// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old the
					// playlist is STALE; a negative age, meaning a timestamp after the load began,
					// is also stale; a maxAge of 0 or less turns the age check off.
					if (maxAgeMilliSecs > 0 && (milliSecsSinceGeneration < 0 || milliSecsSinceGeneration > maxAgeMilliSecs)) {
						saveStatus(PlaylistStatus.STALE);
					} else {
						result = m_loadTask.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				} else if (m_loadTask.isFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			saveStatus(PlaylistStatus.SAVING);

			// Storing the saver in m_loadTask, together with the SAVING status, is what onDestroy
			// uses to avoid cancelling a save.
			m_loadTask = new Playlist.PlaylistLoader(playlist);
			if (m_loadTask == null) {
				return;
			}

			try {
				// If save throws, SAVED is skipped and no saved broadcast goes out; the catch
				// reports the error instead.
				m_loadTask.save(this, filename);
				saveStatus(PlaylistStatus.SAVED);

				// Broadcast a notification that we're done
				final Intent savedBroadcastIntent = new Intent();
				savedBroadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56317.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedBroadcastIntent);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the stored copy agree.
	 */
	private void saveStatus(final PlaylistStatus status) {
		// Save to the member field
		m_status = status;

		// Also persist it so it sticks around if this service finishes
		final SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev378700.app443083.Audio56317.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Read from the shared preferences if it's there
		final SharedPreferences prefs =
				ctx.getSharedPreferences("com.mivorio.dev378700.app443083.Audio56317.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusTxt = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusTxt);
		}

		return result;
	}

	/**
	 * These helpers read the persisted status, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev378700.app443083.Audio56317.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status sent is m_status at the time of the call, so callers set the status before
		// broadcasting the error.
		intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", m_status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}
}
