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
 * An IntentService that manages playlists.
 * As an IntentService, it can only be accessed by starting the service with an appropriate
 * intent. Results are reported back through broadcasts.
 * 
 * The static setCurrentPlaylist() and getCurrentPlaylist() methods should be used
 * to set and get the current playlist.
 *
 * Status is persisted and can be accessed using the relevant static methods on this class.
 */

public class Audio56324_PlaylistManager extends IntentService {
	

	/*
	 * The current playlist, set when a playlist has been loaded or expanded.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Held in a static so it outlives each service instance; onHandleIntent replaces it only after
	 * a successful load or expansion, so a failure keeps the previous playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	/*
	 * A Playlist.PlaylistLoader is used for loading and saving Playlists and a
	 * Playlist.PlaylistExpander for expanding them. These calls are long running and
	 * blocking, so they are run on the worker thread of this intent service.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/* 
	 * The cancelled flag is set when a cancel action is received so that a load or
	 * expansion in progress is reported as cancelled.
	 */
	private volatile boolean cancelled;

	
	// The current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio56324_PlaylistManager() {
		super("Audio56324_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	 
	@Override
	public void onDestroy() {
		/*
		 * Cancel any current loading or expanding so that the service can be stopped.
		 * A loader that is saving is not cancelled.
		 */
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expansion that is already running; the same intent is then queued
			// and ignored by onHandleIntent.
			if ("com.mivorio.dev378700.app443083.Audio56324.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel processing - requires stopSelf() after cancellation
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// Passing every intent to super queues it for onHandleIntent, including CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}



	/**
	 * The intents this IntentService handles are loading, expanding and saving a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev378700.app443083.Audio56324.PlaylistManager.action.LOAD".equals(action)) {				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours.
				final long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is reported as ERROR_LOADING without creating a
				// loader.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel that lands after
					// load() returns is still reported as cancelled, not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							expander != null && expander.isCancelled()) {
						// Cancelled during load
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else if (playlist != null) {
						if (playlist != null) {
							// Successfully loaded - set the current playlist and broadcast
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev378700.app443083.Audio56324.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Failed to load - broadcast with the status	
						Intent broadcast = new Intent();
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.setAction("com.mivorio.dev378700.app443083.Audio56324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev378700.app443083.Audio56324.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The id is kept apart from playlist because playlist may be set to null below, and
				// the error broadcasts still need to name the playlist.
				Playlist playlist = currentPlaylist;	// expand the current
				String oldListId = null;
				if (playlist != null) {
					oldListId = playlist.getId();
					// A missing extra gives 0, which getStringArray cannot resolve and throws;
					// that is caught below and reported as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// A null filename passes the empty-string test below; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					String destFilename =
							intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
					// Saving after expanding needs a non-empty destination filename
					boolean saveAfterExpanding = !"".equals(destFilename) &&
							intent.getBooleanExtra(
							"com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.getId(),
									playlist.getName());
							if (expander != null) {
								try {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(
											titlesResId);
									String[] descriptions =
											res.getStringArray(descriptionsResId);								
									String[] trackTypes = res.getStringArray(
											trackTypesResId);								
									playlist = expander.setDescription(playlist.getDescription())
											.setShuffleMode(playlist.getShuffleMode())
											.setRepeatMode(playlist.getRepeatMode())
											.setOwner(playlist.getOwner())
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
									playlist = null;
								}
							} else
								playlist = null;
						} else {
							playlist = null;
						}

					}
	
					// Checked before playlist, so a cancelled expansion is reported as cancelled even
					// if expand() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// Cancelled during expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldListId);						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Successfully expanded - set the current playlist
							// and broadcast
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev378700.app443083.Audio56324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcast);
						}
						
						// Save if appropriate
						if (saveAfterExpanding) {
							// The save sends its own PLAYLIST_SAVED or ERROR broadcast, after
							// PLAYLIST_EXPANDED has gone out.
							savePlaylist(playlist, destFilename);
						}
					} else {
						// Failed to expand - set error status and broadcast
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldListId);						
					}
				} else {
					// No current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev378700.app443083.Audio56324.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at this moment; a null playlist or a null or empty
				// filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev378700.app443083.Audio56324.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing in case of a late cancel action intent
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				// Load into memory and don't do anything further if an error occurs. 
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					/*
					 * Discard stale playlists. 
					 */
					long playlistAgeMillis = now - loader.timestamp; 
					// A maxAgeMillis of 0 or less turns the check off. A negative age (modified in
					// the future) counts as stale. For example, with 86400000 and a file modified
					// 25 hours ago, the age is 90000000, so the status is STALE and null is
					// returned.
					if (maxAgeMillis > 0 && (playlistAgeMillis < 0 ||
							playlistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to report NOT_FOUND apart from other errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String destFilename) {
		if (playlist != null && destFilename != null && !"".equals(destFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets onDestroy see it; it is not cancelled
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, destFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev378700.app443083.Audio56324.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", destFilename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Invalid arguments or failed to save
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(destFilename, null);
	}
	
	/**
	 * Set the playlist status.
	 * @param status new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// The status is also persisted so other components can read it through getStatus without a
		// service instance.
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev378700.app443083.Audio56324.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Get the last saved playlist status.
	 * @return status or UNKNOWN if it can't be determined
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.mivorio.dev378700.app443083.Audio56324.PlaylistManager",
				Context.MODE_PRIVATE);
		// If nothing has been stored yet, the result is UNKNOWN.
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}	
	
	private void broadcastError(String filename, String oldListId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev378700.app443083.Audio56324.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is sent, so callers must call setStatus before broadcastError.
		broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
		}
		if (oldListId != null) {
			broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", oldListId);
		}
		sendBroadcast(broadcast);		
	}
}
