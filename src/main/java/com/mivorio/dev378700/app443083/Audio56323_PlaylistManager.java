package com.mivorio.dev378700.app443083;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev378700.app443083.Playlist.PlaylistExpander;
import com.mivorio.dev378700.app443083.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Results go
 * out as broadcasts, and each status change is mirrored into shared preferences so other
 * components can poll it through the static helpers.
 */
public class Audio56323_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance and is what getCurrentPlaylist() returns to
	 * other components.
	 */
	private static Playlist currentPlaylist;			// reference to current playlist
	/**
	 * Volatile because the worker thread writes it and onDestroy() reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// status
	
	// Hold references to playlistLoader and playlistExpander so that their
	// work can be cancelled from onStartCommand() and onDestroy()
	private volatile PlaylistLoader playlistLoader;	
	private volatile PlaylistExpander playlistExpander;	
	/**
	 * Set on the main thread in onStartCommand() and read by the worker thread. Nothing here sets
	 * it back to false, so a cancel holds for the rest of this instance's life.
	 */
	private volatile boolean cancelRequested;

	/** Constructor */
	public Audio56323_PlaylistManager()
	{
		super("Audio56323_PlaylistManager");
	}

	/** Set 'current' playlist */
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	
	/** Get 'current' playlist */
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread while onHandleIntent() may still be working, so it can only flag the
	 * loader and expander; their work stops when they notice the flag.
	 */
	@Override
	public void onDestroy() 
	{
		if ((status != PlaylistStatus.SAVING) &&				// don't cancel save; in playlistLoader
			(playlistLoader != null) &&							// if there is one
			(playlistLoader.isPending() || playlistLoader.isRunning()))	// if it's working
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;	// tell it to stop
		
		if ((playlistExpander != null) && 						// if there is one
			(playlistExpander.isPending() || playlistExpander.isRunning()))	// if its working
			playlistExpander.cancel();							// tell it to stop
		
		super.onDestroy();
	}

	/**
	 * CANCEL has to be acted on here: onHandleIntent() takes intents one at a time, so it would
	 * only see CANCEL after the current job had finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && 
			"com.mivorio.dev378700.app443083.Audio56323.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelRequested = true;					// set the flag
			if (playlistLoader != null)				// if there is one
				playlistLoader.state = 			// tell it to stop
					PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)			// if there is one
				playlistExpander.cancel();			// tell it to stop
			
			this.stopSelf();						// try to remove service immediately
		}
		
		 return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			Playlist playlist = null;
			if ("com.mivorio.dev378700.app443083.Audio56323.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				// Default is 24 * 3600 * 1000 = 86,400,000 ms, which still fits in an int before
				// widening to long.
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);			// default to 24 hours
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);		// do the work
					// A cancelled load reports through the ERROR broadcast with CANCELLED_LOADING,
					// even if a playlist came back.
					if (cancelRequested || 
						((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled()))	// if cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)						// loaded
						{
							final Intent intentOut = new Intent();
							intentOut.setAction("com.mivorio.dev378700.app443083.Audio56323.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentOut.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling
							// getCurrentPlaylist() on receipt get the new playlist.
							setCurrentPlaylist(playlist);			// saved static
							intentOut.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentOut);
						}
					}
					else
					{
						// The STATUS extra tells receivers why nothing loaded, such as NOT_FOUND,
						// STALE or ERROR_LOADING.
						final Intent intentOut = new Intent();
						intentOut.setAction("com.mivorio.dev378700.app443083.Audio56323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentOut.addCategory(Intent.CATEGORY_DEFAULT);
						intentOut.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
						intentOut.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intentOut);
					}
				}
				else
				{
					// A null or empty filename is rejected without touching the loader. A null
					// filename is left out of the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev378700.app443083.Audio56323.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;							// expand a copy of basic playlist
				if (playlist != null)
				{
					// The id is read now so the cancel and error broadcasts below can still name
					// the playlist after playlist is set to null.
					final String playlist_id = playlist.getId();
					// With the default 0, getStringArray() throws Resources.NotFoundException,
					// which is caught below and ends in ERROR_EXPANDING.
					final int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
					final boolean saveAfterExpanding;
					// Only an empty filename switches saving off here. A null filename still reads
					// the flag, and savePlaylist() then rejects it with ERROR_SAVING.
					if ("".equals(filename))
						saveAfterExpanding = false;
					else
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					// Cancel is checked once before expanding; after that only the expander's own
					// cancelled flag is checked.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
						return;
					}
					else
					{
						if (playlist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
							    // saved in object to cancel requests in onDestroy()
								playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
								if (playlistExpander != null)
								{
									try
									{
										final String[] files = resources.getStringArray(filesResId); 
										final String[] titles = resources.getStringArray(titlesResId);
										final String[] descriptions = resources.getStringArray(descriptionsResId);
										final String[] trackTypes = resources.getStringArray(trackTypesResId);
										playlist = playlistExpander.setDescription(playlist.getDescription())
												.setShuffleMode(playlist.getShuffleMode())
												.setRepeatMode(playlist.getRepeatMode())
												.setOwner(playlist.getOwner())
												.addTracks(files, titles, descriptions, trackTypes)
												.build();
									}
									catch (Resources.NotFoundException e)
									{
										e.printStackTrace();
										playlist = null;
									}
								}
								else
									playlist = null;
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					
					if ((playlistExpander != null) && playlistExpander.isCancelled())	// if cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							final Intent intentOut = new Intent();
							intentOut.setAction("com.mivorio.dev378700.app443083.Audio56323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentOut.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);			// save static
							intentOut.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(intentOut);
						}
						
						// Saving starts only after the EXPANDED broadcast, so receivers see the
						// expansion before any SAVED or ERROR_SAVING broadcast.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev378700.app443083.Audio56323.PlaylistManager.action.SAVE".equals(action))
			{
				// While status is SAVING, onDestroy() leaves the loader running so the save can
				// complete. A null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;							// save the basic playlist
				final String filename = intent
						.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev378700.app443083.Audio56323.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns null when loading is cancelled, fails, finds no file or finds a stale file; the
	 * status set here tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		playlistLoader = new PlaylistLoader();				// saved in object to cancel requests in onDestroy()
		if (playlistLoader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {	// loading cancelled or failed
					if (playlistLoader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					final long age = now - playlistLoader.timestamp;
					// A maxAge of 0 or less turns off the age check. A timestamp in the future
					// (negative age) counts as stale. Example: maxAge 86,400,000 and a file saved
					// 25 h ago gives age 90,000,000, so STALE and null.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every outcome ends in exactly one broadcast: SAVED on success, or ERROR with ERROR_SAVING
	 * for bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) &&
				!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);			// saved in object to cancel requests in onDestroy()
			if (playlistLoader == null)
				return;
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intentOut = new Intent();
				intentOut.setAction("com.mivorio.dev378700.app443083.Audio56323.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentOut.addCategory(Intent.CATEGORY_DEFAULT);
				intentOut.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intentOut);
				return;											// success!
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError() reads it. commit() writes synchronously, so
	 * getStatus() callers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev378700.app443083.Audio56323.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
						"STATUS",
						status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Get status from backing store to avoid running multiple instances of 
	 * playlist loading or expanding services
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev378700.app443083.Audio56323.PlaylistManager", MODE_PRIVATE);
		// The stored value must be a PlaylistStatus constant name, since valueOf() throws
		// IllegalArgumentException for anything else.
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				prefs.getString(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Is the PlaylistManager currently expanding a playlist?
	 * @param context context to read the stored status from
	 * @return true if PlaylistManager is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the PlaylistManager currently loading or expanding a playlist?
	 * @param context context to read the stored status from
	 * @return true if PlaylistManager is currently loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the PlaylistManager currently saving or expanding a playlist?
	 * @param context context to read the stored status from
	 * @return true if PlaylistManager is currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * STATUS carries the most recent setStatus() value; the FILENAME and PLAYLIST_ID extras are
	 * omitted when null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		final Intent intentOut = new Intent();
		intentOut.setAction("com.mivorio.dev378700.app443083.Audio56323.PlaylistManager.broadcast.ERROR");
		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		intentOut.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intentOut.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			intentOut.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		sendBroadcast(intentOut);
	}

}
