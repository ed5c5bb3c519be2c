/*
 * A background service that loads, expands and saves playlists from LOAD, EXPAND and SAVE intents,
 * handling them one at a time on its worker thread. A static current playlist links the steps:
 * LOAD and EXPAND set it, and EXPAND and SAVE read it, so EXPAND and SAVE need an earlier LOAD or
 * EXPAND. Each step records its progress through setStatus in a private SharedPreferences file,
 * which the static helpers read without binding to the service, and each result goes out as a
 * broadcast. CANCEL is handled in onStartCommand on the main thread, which sets flags that the
 * worker thread checks after loading or building.
 */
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
 * IntentService that loads, expands and saves playlists on its worker thread.
 * The current status is kept in shared preferences so that any activity can
 * query it.
 */
public class Audio56316_PlaylistManager extends IntentService {
	
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, so it is
     * volatile to keep the latest value visible on both threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by CANCEL and never cleared in this class, so any LOAD or EXPAND this instance
     * handles after a CANCEL reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance, since the service stops itself
     * once its queue is empty; nothing guards it across threads.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	public Audio56316_PlaylistManager() {
		super("Audio56316_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		// While saving, the playlistLoader field holds the loader that savePlaylist is writing
		// with, so it is not marked cancelled and the save can finish; the expander is cancelled
		// in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
        if (playlistBuilder != null) {
        	if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
        		playlistBuilder.cancel();
        	}
        }
		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is acted on here because onStartCommand runs on the main thread as soon as
			// the intent arrives, while onHandleIntent would only see it after the current job
			// ends.
			if ("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues every intent, CANCEL included, which then reaches the empty
		// CANCEL branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// A null or empty filename skips loading entirely and is reported as
				// ERROR_LOADING.
				String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				// The default is one day.
				long maxAgeMillis = intent
						.getLongExtra(	"com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS", 
										DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					//
					// NOTE: when a maximum age is given, a saved playlist
					// older than that age is considered "stale" and not returned.
					//
					playlist = loadPlaylist(filename, maxAgeMillis);
					//
					// if the process was cancelled while loading the playlist,
					// or if a playlist loader or builder was terminated
					// for any other reason, then we
					// don't return any playlist or broadcast any new
					// playlist loaded message
					//
					if (cancelled 
								|| (playlistLoader != null 
										&& playlistLoader.isCancelled())
								|| (playlistBuilder != null 
										&& playlistBuilder.isCancelled())) {
						// Reached when the load was cancelled, and this replaces whatever status
						// loadPlaylist set; the error broadcast carries the filename but no
						// playlist id.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is stored before the broadcast is sent, so
						// receivers calling getCurrentPlaylist get the new one; FRESH was already
						// set by loadPlaylist.
						setCurrentPlaylist(playlist);
						broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					// The broadcast passes on the status loadPlaylist recorded, such as STALE,
					// NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist came back.
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The source is whatever the last LOAD or EXPAND left as current.
				Playlist source = getCurrentPlaylist();
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sourceId = source.getId();
				// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for
				// an id that does not exist. That is caught below, and the null expanded playlist
				// is reported as ERROR_EXPANDING.
				int trackFilesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", 0);
				int trackTitlesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", 0);
				int trackDescriptionsResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so with the flag true
				// saveAfterExpanding is true, and savePlaylist later reports ERROR_SAVING for the
				// null name.
				boolean saveAfterExpanding = !"".equals(filename)
												&& intent.getBooleanExtra(	"com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
																			false);
				Playlist expandedPlaylist = null;
				// This checks for a CANCEL that arrived before building; the isCancelled check
				// after the build covers a cancel() made by onStartCommand during the build.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.getId());
					return;
				}
				else {
					Resources resources;
					String[] trackFiles;
					String[] trackTitles;
					String[] trackDescriptions;
					String[] trackTypes;
					if (source != null && (resources = getResources()) != null) {
						playlistBuilder = new Playlist.PlaylistExpander(source.getId(), source.getName());
						if (playlistBuilder != null) {
							try {
								// All four arrays are fetched before building, so if any id is
								// missing the exception skips build and expandedPlaylist stays
								// null.
								trackFiles = resources.getStringArray(trackFilesResId);
								trackTitles = resources.getStringArray(trackTitlesResId);
								trackDescriptions = resources.getStringArray(trackDescriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = playlistBuilder.setDescription(source.getDescription())
												.setShuffleMode(source.getShuffleMode())
												.setRepeatMode(source.getRepeatMode())
												.setOwner(source.getOwner())
												.addTracks(trackFiles, 
															trackTitles, 
															trackDescriptions, 
															trackTypes)
											.build();
							}
							catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
				//
				// if the process was cancelled while expanding the source playlist,
				// or if the playlist expander was terminated for any other reason,
				// then we don't return any expanded playlist or broadcast any expanded
				// playlist message
				//
				if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
					// Uses sourceId, captured before the build, so the error carries the id of the
					// playlist being expanded.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
						sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so the stored status moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
				}
			}
			else if ("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is stored before the save starts, which also stops onDestroy from
				// cancelling the loader while it writes.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(	getCurrentPlaylist(),
								intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here, cancel logic is in onStartCommand()
			}
		}
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		//
		// loads the playlist stored under the given filename
		//
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
        	return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before the load, so time spent loading is not counted in the age.
            // With the default maximum of one day (86,400,000 ms) and a timestamp 90,000,000 ms
            // before now, the age is over the limit: the status is STALE and no playlist is
            // fetched. A timestamp in the future gives a negative age, which is also stale, and a
            // maximum of 0 or less turns the check off.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled loader sets no status here, so the status stays LOADING until
            // onHandleIntent sets CANCELLED_LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
            	long playlistAge = now - playlistLoader.timestamp;
            	if (maxAgeMillis > 0 
            				&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {
            		setStatus(PlaylistStatus.STALE);
            	}
            	else {
            		playlist = playlistLoader.getPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);
            	}
            }
            else if (playlistLoader.isFailed()) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
    		// FileNotFoundException is a subclass of IOException, so it must be caught first, or
    		// Java rejects its catch block as unreachable.
    		setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		//
		// stores the playlist under the given filename
		//
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the playlistLoader field with a loader that wraps the playlist being
		// saved.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
		catch (IOException e) {
            e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * The field is set first because broadcastError reads it to fill in the STATUS extra. commit()
	 * writes synchronously, so by the time setStatus returns, readStatus in another component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences =
								getSharedPreferences(	
										"com.mivorio.dev378700.app443083.Audio56316.PlaylistManager",
										Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	
	/*
	 * reads the status from shared preferences so callers can query it
	 * without having to start and then bind to the service
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
								context.getSharedPreferences(	
										"com.mivorio.dev378700.app443083.Audio56316.PlaylistManager",
										Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return status;
		}
		// Values are written only by setStatus, using name(), which valueOf turns back into the
		// constant; with no stored key the result is UNKNOWN.
		if (sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
								sharedPreferences
									.getString(	"STATUS", 
												PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	/*
	 * following static methods let callers check the stored status
	 * before starting another load, expansion or save
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored value, so it reflects the last setStatus call even after the service
		// has stopped.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Filename and id extras are added only when not null, so receivers must handle either being
	 * absent. For example, an EXPAND with no current playlist broadcasts ERROR_EXPANDING with
	 * neither extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
}
