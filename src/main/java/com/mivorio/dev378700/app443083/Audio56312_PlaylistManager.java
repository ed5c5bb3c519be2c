/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. LOAD reads a file through a PlaylistLoader, rejects it when
 * older than a maximum age, and publishes the result as the static current playlist. EXPAND builds
 * a new playlist from the current one plus four string-array resources and can then save it, while
 * SAVE writes the current playlist to a named file. Each setStatus call keeps the status both in a
 * volatile field and in private SharedPreferences, so other components read progress through the
 * static helpers without a service reference. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the running loader or expander; the worker checks those flags after its work
 * returns.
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
 * An IntentService that loads, expands and saves playlists on a background thread.  All the
 * requests are handled serially in the background thread.
 */
public class Audio56312_PlaylistManager extends IntentService {

	/**
	 * Request actions; onHandleIntent dispatches on them, while CANCEL takes effect earlier in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app443083.Audio56312.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app443083.Audio56312.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app443083.Audio56312.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app443083.Audio56312.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions, all sent with CATEGORY_DEFAULT; only EXPANDED is visible to the rest of
	 * the package.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app443083.Audio56312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev378700.app443083.Audio56312.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app443083.Audio56312.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev378700.app443083.Audio56312.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev378700.app443083.Audio56312.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys shared by requests and broadcasts; STATUS and PLAYLIST_ID are public so receivers
	 * can read results.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER = "com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so the playlist outlives each service instance; LOAD and EXPAND set it on success,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * replaces these objects.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * Set only by a CANCEL request and never reset in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio56312_PlaylistManager() {
		// The name is given to the worker thread that IntentService creates.
		super("Audio56312_PlaylistManager");
	}

	/**
	 * Package-visible so other components can hand over or read the playlist without binding to
	 * the service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader in flight is the one savePlaylist created, so it is left alone
		// to let the write finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// attempting load operation or loading operation
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// attempting expand operation or expanding operation
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL reaches a job already
        // running on the worker; the intent still goes to super and later reaches onHandleIntent,
        // which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
	 			// Triggers onDestroy, which cancels in-flight work; requests still queued are
	 			// dropped when IntentService quits its looper.
	 			stopSelf();
            }
        }		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Holds the result of whichever branch runs and stays null on any failure.
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day. A value of 0 or less turns off the
				// staleness check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty name is reported as ERROR_LOADING without attempting a load.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// if the user cancelled it while we were running, finish the cancellation here.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// Cancellation takes priority, so a playlist loaded just before the cancel
						// is never published.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else 	if (playlist == null) {
						// Null without cancellation means loadPlaylist left NOT_FOUND, STALE or
						// ERROR_LOADING, and EXTRA_STATUS lets receivers tell a stale file from a
						// missing one.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so a receiver calling
							// getCurrentPlaylist on receipt sees it; the status stays FRESH from
							// loadPlaylist.
							Audio56312_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the source stays fixed for this branch even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist unexpanded = currentPlaylist;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String unexpandedId = unexpanded.getId();
					// A missing array id defaults to 0, which is not a valid resource id. The
					// Resources.NotFoundException that getStringArray throws for it is caught
					// below, and the null playlist is reported as ERROR_EXPANDING.
					final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with SAVE_AFTER set the later
					// savePlaylist call ends as ERROR_SAVING after the EXPANDED broadcast.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
					// A CANCEL that arrived before this request ran; it returns before building
					// and leaves the current playlist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.getId());
						return;
					} else if (unexpanded == null) {
						// do nothing
					} else {
						Resources res = getResources();
						if (res != null) {
							String[] fileNames, titles, descriptions, trackTypes;
							// Stored in the field before building so onDestroy or CANCEL can call
							// cancel() on it during the build.
							expander = new Playlist.PlaylistExpander(unexpanded.getId(), unexpanded.getName());
							if (expander != null) {
								try {
									// Any missing array aborts the whole build through the catch,
									// leaving playlist null.
									fileNames = res.getStringArray(playlistFilesResId);
									titles = res.getStringArray(playlistTitlesResId);
									descriptions = res.getStringArray(playlistDescriptionsResId);
									trackTypes = res.getStringArray(playlistTrackTypesResId);
									playlist = expander.setDescription(unexpanded.getDescription()).
											setShuffleMode(unexpanded.getShuffleMode()).
											setRepeatMode(unexpanded.getRepeatMode()).
											setOwner(unexpanded.getOwner()).
											addTracks(fileNames, titles, descriptions, trackTypes).
											build();
								} catch (Resources.NotFoundException ex) {
									ex.printStackTrace();
								}
							}
						}
					}
					// if the user cancelled it while we were running, finish the cancellation here.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio56312_PlaylistManager.setCurrentPlaylist(playlist);
							// Carries the new playlist's id, while the error broadcasts carry the
							// source id captured earlier.
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast and moves the status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist ends as ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing. This has already been handled in the "onStartCommand" handler.
			}
		}
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * fresh enough; otherwise null, with the status giving the reason (a cancel leaves LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the reading time does not count toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || 
						loader.isFailed()) {
					// cancelled or failed: no playlist is returned
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

				} else {
					long age = now - loader.timestamp;
					// A negative age means a future timestamp and counts as stale. With maxAge
					// 86,400,000 and a timestamp 25 hours old, age 90,000,000 exceeds it, giving
					// STALE and null; with maxAge 0 any age is accepted.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader held in the shared field, which onDestroy leaves alone
	 * while SAVING. status_set gives exactly one outcome: a SAVED broadcast, or ERROR_SAVING plus
	 * an error broadcast for a null playlist, an empty name or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean status_set = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					status_set = true;
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (!status_set) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		// This preferences name must match the one getStatus reads.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app443083.Audio56312.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit() writes synchronously before returning, on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev378700.app443083.Audio56312.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}
	
	/**
	 * These helpers let callers test busy states from the persisted value alone.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set it before broadcasting; the filename and
		// id extras are added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	

}
