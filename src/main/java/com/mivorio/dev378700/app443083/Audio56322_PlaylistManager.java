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
 * Service class for loading, saving and expanding the playlist on a worker thread.  Also stores the current playlist
 * status in preferences, so that other components can quickly check whether the current playlist is FRESH, STALE,
 * being EXPANDED, etc.
 */
public class Audio56322_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance of this service and by callers in the same process. LOAD and EXPAND
	 * replace it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the status. setStatus keeps it in step with preferences, and broadcasts
	 * read their STATUS extra from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/* The loader used for the current load or save (null until one is started) */
	private volatile Playlist.PlaylistLoader loader;
	/* The expander used for the current expansion (null until one is started) */
	private volatile Playlist.PlaylistExpander expander;
	/* Flag indicating whether a cancel request has been received */
	private volatile boolean cancelled;
	
	
	/**
	 * Default constructor.
	 */
	public Audio56322_PlaylistManager() {
		super("Audio56322_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader running while SAVING is left alone so the save is not marked cancelled. Loads
		// and expansions are stopped, including after stopSelf from a CANCEL.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while
		// onHandleIntent takes intents one at a time on the worker. Handling CANCEL here lets it
		// reach a load or expansion that is already running.
		if(intent != null) {
			if("com.mivorio.dev378700.app443083.Audio56322.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// Only ever set to true, so it stays set for the life of this service instance.
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			Playlist playlist = null;
			
			if("com.mivorio.dev378700.app443083.Audio56322.PlaylistManager.action.LOAD".equals(action)) {
				/* Loading of the playlist has been requested */
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				// The default is 24 hours. Zero or less turns off the age check.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename gives ERROR_LOADING without touching any file.
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any source wins, so a playlist returned just before the cancel
					// is discarded.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						// send LOADED broadcast
						if(playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev378700.app443083.Audio56322.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist. FRESH was already stored by
							// loadPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					}
					else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev378700.app443083.Audio56322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, so receivers can
						// tell these cases apart.
						notLoadedIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.mivorio.dev378700.app443083.Audio56322.PlaylistManager.action.EXPAND".equals(action)) {
				/* Expansion of the current playlist has been requested */
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot, so a concurrent setCurrentPlaylist cannot change which playlist is
				// expanded.
				Playlist unexpandedPlaylist = currentPlaylist;
				
				if(unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.getId();
					
					// The default 0 names no resource; getStringArray then throws, which is caught
					// below and reported as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
					
					boolean saveAfterExpand = intent.getBooleanExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// An empty filename turns off saving. A null filename is passed on, and
					// savePlaylist then reports ERROR_SAVING.
					if("".equals(filename)) {
						saveAfterExpand = false;
					}
			        
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
						return;
					}
					else if(unexpandedPlaylist !=  null) {
						Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());
							if(expander != null) {
								try {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlist = expander.setDescription(unexpandedPlaylist.getDescription())
									        .setShuffleMode(unexpandedPlaylist.getShuffleMode())
									        .setRepeatMode(unexpandedPlaylist.getRepeatMode())
									        .setOwner(unexpandedPlaylist.getOwner())
									        .addTracks(files, titles, descriptions, trackTypes)
									        .build();
								}
								catch(Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Checked after expand() returns, because cancellation can arrive from the
					// main thread while it runs.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null) {
						// EXPANDED is stored before the broadcast. A following save moves the
						// status on to SAVING, then SAVED or ERROR_SAVING, with its own broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						// send EXPANDED broadcast
						if(playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev378700.app443083.Audio56322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(expandedIntent);
						}
						if(saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.mivorio.dev378700.app443083.Audio56322.PlaylistManager.action.SAVE".equals(action)) {
				/* Saving of the current playlist has been requested */
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if("com.mivorio.dev378700.app443083.Audio56322.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do, cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Sets internal status and stores it to preferences.
	 * @param newStatus the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app443083.Audio56322.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Gets the current status from preferences.  It is important to get the status from preferences so that clients
	 * know the status when service start up, etc.
	 * @param context the context to use when accessing preferences.
	 * @return the current playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev378700.app443083.Audio56322.PlaylistManager", Context.MODE_PRIVATE);
		// A status that was never written reads as UNKNOWN. Stored values come only from name(),
		// so renaming an enum constant makes older stored values fail in valueOf.
		if(prefs != null && prefs.contains("STATUS")) {
			statusToReturn = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return statusToReturn;
	}
	
	/**
	 * Static helper for checking whether the playlist is being expanded at the moment by background processing.
	 * @param context the context to use to access the stored status.
	 * @return true if currently expanding; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static helper for checking whether the playlist is being loaded or expanded by background processing.
	 * @param context the context to use to access the stored status.
	 * @return true if currently loading or expanding; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Static helper for checking wether the playlist is being saved or expanded by background processing.
	 * @param context the context to use to access the stored status.
	 * @return true if currently saving or expanding; false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends an error broadcast given the name of the file being operated on (if applicable) and the playlist id
	 * (if applicable).
	 * @param filename the name of the file.
	 * @param playlistId the id of the playlist.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev378700.app443083.Audio56322.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus before broadcasting.
		errorIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			errorIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Attempt to load a playlist from local file.  If it is older than the given maximum age, the status is set to
	 * STALE and nothing is returned.
	 * @param filename the local filename to load from.
	 * @param maxAgeMillis the maximum age of the playlist; zero or less means no limit.
	 * @return the loaded playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
        if(loader != null) {
        	try {
        		// Taken before loading so the time spent loading does not add to the age.
        		long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader is cancelled or has failed, null is returned; a failed load sets
				// ERROR_LOADING here.
				if(!loader.isCancelled() && !loader.isFailed()) {
					boolean tooOld = false;
					long playlistAge = now - loader.timestamp;
					// With the 24 h default, a file saved 25 h ago has age 90000000 > 86400000 and
					// is STALE. A timestamp in the future gives a negative age and also counts as
					// stale.
					if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						tooOld = true;
					}
					if(tooOld) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
        	catch(FileNotFoundException fnfe) {
        		setStatus(PlaylistStatus.NOT_FOUND);
			}
        	catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if(playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		    // Kept in the shared field so a CANCEL can reach it. onDestroy skips it while the
		    // status is SAVING.
		    loader = new Playlist.PlaylistLoader(playlistToSave);
		    if(loader != null) {
		    	try {
		    		loader.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
		    		// send SAVED broadcast
		    		Intent savedIntent = new Intent();
		    		savedIntent.setAction("com.mivorio.dev378700.app443083.Audio56322.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		savedIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
					// Returning skips the error tail. Failed guards and IOException fall through
					// to ERROR_SAVING.
					return;
				}
		    	catch(IOException ioe) {
		    		ioe.printStackTrace();
		    	}
		    }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
}
