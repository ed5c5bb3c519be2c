/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands a raw
 * playlist into tracks from string-array resources, and saves a playlist, reporting each outcome
 * by broadcast. Requests arrive as intents in onHandleIntent, while onStartCommand handles
 * ACTION_CANCEL on the main thread so it can flag work already running. The static currentPlaylist
 * is shared state: load and expand replace it, and expand and save read it, so an expand needs a
 * prior load or setCurrentPlaylist. Each status change is stored in SharedPreferences, so other
 * components can query progress through the static getStatus helpers.
 */
package com.mivorio.dev378700.app443083;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio56315_PlaylistManager extends IntentService {

	/**
	 * Replaced by each load and each save; volatile because the main thread marks it CANCELLED
	 * while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced by each expand; cancelled from the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Once set by ACTION_CANCEL, this stays true for the rest of this service instance, so queued
	 * load requests are reported as CANCELLED_LOADING and queued expand requests return early.
	 */
	private volatile boolean cancelled;

	/** The current playlist.
	 *  The playlist can be viewed to be a global resource that is accessible to
	 *  all activities in the same process.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * In-memory copy of the status that setStatus also persists; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so it must be set before those run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * Replaces the process-wide playlist that ACTION_EXPAND and ACTION_SAVE read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}



	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Audio56315_PlaylistManager() {
		super("Audio56315_PlaylistManager");
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}


	
	/**
	 * While status is SAVING, the loader is the one savePlaylist created, so it is left alone and
	 * only a load in progress is cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// cancel the loader.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// cancel the expander.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}



	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still being handled. The cancel intent is still passed to super and
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	
	private static final String ACTION_LOAD =
			"com.mivorio.dev378700.app443083.Audio56315.PlaylistManager" + ".action.LOAD";
	public static final String PLAYLIST_LOADED =
			"com.mivorio.dev378700.app443083.Audio56315.PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED =
			"com.mivorio.dev378700.app443083.Audio56315.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The default maximum age (in milliseconds) of a playlist file that
	 * can be trusted not be stale.
	 */
	public static final long MAX_PLAYLIST_AGE = 24L * 60L * 60L * 1000L;


	
	private static final String ACTION_EXPAND =
			"com.mivorio.dev378700.app443083.Audio56315.PlaylistManager" + ".action.EXPAND";
	public static final String PLAYLIST_EXPANDED =
   			"com.mivorio.dev378700.app443083.Audio56315.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";

	

	private static final String ACTION_SAVE =
			"com.mivorio.dev378700.app443083.Audio56315.PlaylistManager" + ".action.SAVE";
	public static final String PLAYLIST_SAVED =
			"com.mivorio.dev378700.app443083.Audio56315.PlaylistManager" + ".broadcast.PLAYLIST_SAVED";


	
	
	public static final String ERROR = 
			"com.mivorio.dev378700.app443083.Audio56315.PlaylistManager" + ".broadcast.ERROR";
	public static final String INTENT_EXTRA_STATUS =
			"com.mivorio.dev378700.app443083.PlaylistManager" + ".extra.STATUS";
	public static final String INTENT_EXTRA_PLAYLIST_ID =
			"com.mivorio.dev378700.app443083.PlaylistManager" + ".extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_FILENAME =
			"com.mivorio.dev378700.app443083.PlaylistManager" + ".extra.FILENAME";
	/**
	 * Expansion then saves the result to INTENT_EXTRA_FILENAME. Save is skipped for an empty name,
	 * but a missing name still attempts it and ends in ERROR_SAVING.
	 */
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPAND =
			"com.mivorio.dev378700.app443083.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Falls back to MAX_PLAYLIST_AGE; a value of zero or less turns off the staleness check in
	 * loadPlaylist.
	 */
	private static final String INTENT_EXTRA_MAX_AGE =
			"com.mivorio.dev378700.app443083.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	
    /**
     * These four ids name parallel string arrays that are read together in expandPlaylist.
     */
    private static final String INTENT_EXTRA_FILES_RES_ID =
    		"com.mivorio.dev378700.app443083.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID =
    		"com.mivorio.dev378700.app443083.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID =
    		"com.mivorio.dev378700.app443083.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TYPES_RES_ID =
    		"com.mivorio.dev378700.app443083.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";

	public static final String ACTION_CANCEL =
			"com.mivorio.dev378700.app443083.Audio56315.PlaylistManager" + ".action.CANCEL";


    
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// indicate that we're loading a playlist.
				setStatus(PlaylistStatus.LOADING);

				final String filename =
						intent.getStringExtra(INTENT_EXTRA_FILENAME);
				final long maxage = intent.getLongExtra(
						INTENT_EXTRA_MAX_AGE, MAX_PLAYLIST_AGE);
				
				// A missing or empty name fails at once; broadcastError leaves out the filename
				// extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxage);
					// Cancellation is checked only after loading, because a cancel can arrive
					// while loader.load is still running. In that case any loaded playlist is
					// discarded.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// broadcast that the playlist has been loaded.
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast, so receivers that read
								// getCurrentPlaylist see the new playlist.
								Audio56315_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
								this.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
							broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				// indicate that we're expanding a playlist.
				setStatus(PlaylistStatus.EXPANDING);

				// expand the raw playlist.
				final Playlist rawPlaylist = Audio56315_PlaylistManager.currentPlaylist;
				if (rawPlaylist != null) {
					// Captured before expansion so both error branches can report which playlist
					// failed.
					final String playlistid = rawPlaylist.getId();
					// Missing ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException. expandPlaylist catches it and returns null,
					// which is reported as ERROR_EXPANDING.
					final int filesresid =
							intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesresid =
							intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsresid =
							intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesresid =
							intent.getIntExtra(INTENT_EXTRA_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename with the flag set gives save
					// = true. savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
					final boolean save =
							!"".equals(filename) &&
							intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPAND, false);
					Playlist playlist = null;
					// A cancel flagged earlier skips expansion entirely.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, rawPlaylist.getId());
						return;
					} else {
						playlist = this.expandPlaylist(rawPlaylist,
								filesresid, titlesresid, descriptionsresid, typesresid);
					}
				
					// broadcast that the playlist has been expanded.
					if (expander != null && expander.isCancelled()) {
						// Checked before the result, so a playlist built just before a cancel is
						// discarded and currentPlaylist keeps the raw playlist.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistid);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the raw one for later saves and
							// expands.
							Audio56315_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.getId());
							this.sendBroadcast(broadcast);
						}
						// Runs after the PLAYLIST_EXPANDED broadcast; status then moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistid);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				// indicate that we're saving a playlist.
				setStatus(PlaylistStatus.SAVING);

				// If nothing has been loaded or set, this is null and savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = Audio56315_PlaylistManager.currentPlaylist;
				final String filename =
						intent.getStringExtra(INTENT_EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do.
			}
		}
	}



	/**
	 * Returns a playlist only when the status ends as FRESH; otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING. A cancelled load that did not fail sets no status, so
	 * status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load, so the load time itself does not add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					// Example: maxage 86400000 and a timestamp 25 hours old give age 90000000,
					// which is greater than maxage, so the result is STALE. A timestamp in the
					// future gives a negative age and is also STALE.
					if (maxage > 0L && (age < 0L || age > maxage)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {	
						playlist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// playlist file is not available yet, this is okay.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}




	/**
	 * Copies description, shuffle mode, repeat mode and owner from the raw playlist, then adds
	 * tracks from the four arrays. Returns null if the input or resources are null or any array is
	 * missing.
	 */
	private Playlist expandPlaylist(Playlist playlist,
			int filesresid, int titlesresid, int descriptionsresid, int typesresid) {
		Playlist expandedplaylist = null;
		if (playlist != null) {
			Resources res = this.getResources();
			if (res != null) {
				this.expander = new Playlist
						.PlaylistExpander(playlist.getId(), playlist.getName());
				if (expander != null) {
					try {
						final String[] filenames = res.getStringArray(filesresid);
						final String[] titles = res.getStringArray(titlesresid);
						final String[] descriptions = res.getStringArray(descriptionsresid);
						final String[] types = res.getStringArray(typesresid);
						expandedplaylist = expander.setDescription(playlist.getDescription()).
							setShuffleMode(playlist.getShuffleMode()).
							setRepeatMode(playlist.getRepeatMode()).
							setOwner(playlist.getOwner()).
							addTracks(filenames, titles, descriptions, types).
							build();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return expandedplaylist;
	}

	/**
	 * The playlist is wrapped in a new PlaylistLoader that replaces the loader field, which is why
	 * onDestroy checks for SAVING. A null or empty filename, a null playlist or an IOException
	 * each fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (filename != null && !"".equals(filename) && playlist != null) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
	
				// broadcast that the playlist has been saved.
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
				this.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	
	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences(
				"com.mivorio.dev378700.app443083.Audio56315.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	
	/**
	 * Reads the persisted value, which can survive from an earlier run of the service; returns
	 * UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev378700.app443083.Audio56315.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}


	
	static boolean isExpanding(ContextWrapper context) {
		return Audio56315_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Reads the shared preference once, so both comparisons test the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio56315_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio56315_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Sends the current status field as INTENT_EXTRA_STATUS, so callers set the failure status
	 * before calling this; null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(INTENT_EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistid != null) {
			broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistid);
		}
		sendBroadcast(broadcast);
	}
	
}
