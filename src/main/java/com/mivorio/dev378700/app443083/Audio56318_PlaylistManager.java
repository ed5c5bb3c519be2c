/*
 * Runs playlist work for the app as an IntentService: LOAD, EXPAND and SAVE intents are handled
 * one at a time on the worker thread in onHandleIntent, while CANCEL is caught earlier in
 * onStartCommand on the main thread. Each step records a PlaylistStatus both in the volatile field
 * and in shared preferences, so other components read it through the static getStatus helpers
 * without an instance. Results go out as broadcasts carrying the filename, playlist id or status
 * name. LOAD and EXPAND store their playlist in the static currentPlaylist before broadcasting,
 * and SAVE writes whatever playlist is there when its intent runs.
 */
package com.mivorio.dev378700.app443083;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56318_PlaylistManager extends IntentService {
	
	/**
	 * Last value passed to setStatus; volatile because onDestroy and onStartCommand read it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the most recent load or save; each loadPlaylist or savePlaylist call replaces it,
	 * so cancellation only reaches the latest one.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so LOAD checks after it report
	 * CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	
	// Playlist shared with other classes through the static accessors
	private static Playlist currentPlaylist;
	
	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio56318_PlaylistManager() {
		super("Audio56318_PlaylistManager");
	}
	
	// Allow other classes to set playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Allow other classes to get playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	* Called when the service is created.
	*/
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	* Called when the service is destroyed.
	*/
	@Override
	public void onDestroy() {
		// Stop loading thread
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			// The SAVING check lets a save in progress keep its state when the service is
			// destroyed; any other pending or running loader is marked CANCELLED.
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Stop expanding thread
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	* Handles cancel requests as soon as they arrive, before the queued work.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If asked to stop then stop work immediately
		if (intent != null && "com.mivorio.dev378700.app443083.Audio56318.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Runs before the intent is queued, so it reaches a load or expand already running on
			// the worker thread.
			cancelled = true;
			if (store != null) {
				// Stop loading or saving
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				// Stop expanding
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each branch ends by setting a status and sending at least one broadcast, apart from the
	 * ignored CANCEL.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs the queued actions on the worker thread
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev378700.app443083.Audio56318.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				// default is one day
				long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
				// A missing or empty filename ends the load with ERROR_LOADING; a null filename
				// adds no FILENAME extra to the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Returns a playlist only when the status ends as FRESH; with the default
					// one-day limit of 86,400,000 ms, a file 90,000,000 ms old gives STALE and
					// null, which leads to PLAYLIST_NOT_LOADED with STATUS "STALE".
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation is checked after the load, against the flag and both workers,
					// including an expander left from an earlier EXPAND.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56318.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so receivers can
							// fetch it with getCurrentPlaylist; the status stays FRESH.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast error
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers whether the file was STALE, NOT_FOUND or
						// failed with ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev378700.app443083.Audio56318.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				playlist = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				// Expanding starts from the current playlist; without one the branch ends with
				// ERROR_EXPANDING and no ids.
				Playlist oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.getId();
					// Missing resource ids default to 0.
					filesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// Cancellation seen before any resource is read ends the expand at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.getId());
						return;
					}
					else if (oldPlaylist != null) {
						// Get data from resources
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel this
							// build.
							expander = new Playlist.PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());
							if (expander != null) {
								// Get resource arrays.
								try {
									// An unknown id throws NotFoundException, caught below;
									// playlist stays null and the expand ends as ERROR_EXPANDING.
									String[] filesArray = res.getStringArray(filesResId);
									String[] titlesArray = res.getStringArray(titlesResId);
									String[] descriptionsArray = res.getStringArray(descriptionsResId);
									String[] trackTypesArray = res.getStringArray(trackTypesResId);
									// The four arrays are passed side by side. Description, modes
									// and owner are copied from the source playlist.
									playlist = expander.setDescription(oldPlaylist.getDescription()).setShuffleMode(oldPlaylist.getShuffleMode()).setRepeatMode(oldPlaylist.getRepeatMode()).setOwner(oldPlaylist.getOwner()).addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// A cancel during the build wins even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast,
							// and the id extra comes from the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, moving the status on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev378700.app443083.Audio56318.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				// Uses currentPlaylist as it is when this queued intent runs, which may come from
				// an earlier LOAD or EXPAND in the queue; null gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev378700.app443083.Audio56318.PlaylistManager.action.CANCEL".equals(action)) {
				// Already handled in onStartCommand so do nothing else
			}
		}
	}
	
	/**
	 * Loads the file through a new loader and returns the playlist only if it is neither
	 * cancelled, failed nor too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so load time doesn't count toward the file's
				// age.
				long currentTime = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					// check age of file
					long fileAge = currentTime - store.timestamp;
					// A maxAge of 0 or less turns the age test off; a negative age, a timestamp in
					// the future, counts as stale; with maxAge 3,600,000 an age of 3,600,001 gives
					// STALE.
					if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (store.isFailed()) {
					// A cancelled load sets no status here and leaves LOADING for onHandleIntent
					// to change.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Not on local storage
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Invalid file
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader held in store, so onDestroy's SAVING check applies to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56318.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so other components reading through getStatus see the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app443083.Audio56318.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Store in preferences so other classes can pick it up.
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads shared preferences rather than the field, so it works without a service instance; it
	 * gives UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev378700.app443083.Audio56318.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * The STATUS extra is always added from the current status; filename and playlist id only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev378700.app443083.Audio56318.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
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
