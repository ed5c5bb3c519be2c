/*
 * Runs playlist work off the main thread as a queued intent service: LOAD reads a saved playlist
 * file and keeps it only if it is recent enough, EXPAND builds a fuller playlist from the current
 * one plus four string-array resources, and SAVE writes the current playlist to a file. Every
 * outcome is reported by broadcast, and each status change is also written to shared preferences
 * so other components can read it through the static helpers. The static currentPlaylist links the
 * actions: LOAD fills it, while EXPAND and SAVE read it. So a LOAD or setCurrentPlaylist must come
 * first. CANCEL is acted on at delivery rather than in queue order.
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

public class Audio56326_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev378700.app443083.Audio56326.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev378700.app443083.Audio56326.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev378700.app443083.Audio56326.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev378700.app443083.Audio56326.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app443083.Audio56326.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app443083.Audio56326.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app443083.Audio56326.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app443083.Audio56326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app443083.Audio56326.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_PLAYLIST = "com.mivorio.dev378700.app443083.Audio56326.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or write them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a CANCEL intent it is never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;	

	public Audio56326_PlaylistManager()
	{
		super("Audio56326_PlaylistManager");
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy ()
	{
		// loadTask also holds the saver created in savePlaylist, so skipping it while SAVING lets
		// an in-progress save finish instead of being flagged cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (loadTask != null)
				&& (loadTask.isPending() || loadTask.isRunning()))
		{
			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((expandTask != null)
				&& (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// CANCEL is caught here because onHandleIntent handles intents one at a time; queued
		// behind running work, it would arrive only after that work ended. The intent is still
		// passed to super, so it also reaches the empty branch in onHandleIntent.
		if ((intent != null)
				&& (Audio56326_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;

			if (loadTask != null)
			{
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expandTask != null)
			{
				expandTask.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if(intent != null)
		{
			Playlist playlist;

			final String action = intent.getAction();

			if (Audio56326_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);				

				// A null filename leaves the error broadcast without a filename extra.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation outranks a loaded result. The expandTask check also catches an
					// expander left cancelled by an earlier EXPAND intent, since that field is
					// never cleared.
					if ((cancelled)
							|| ((loadTask != null) && loadTask.isCancelled())
							|| ((expandTask != null) && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status stays FRESH as set inside loadPlaylist; only the filename is
							// sent, and receivers fetch the playlist through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							this.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// A null result here means loadPlaylist set STALE, NOT_FOUND or
						// ERROR_LOADING, and that name goes out in EXTRA_STATUS so receivers can
						// tell the cases apart.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						this.sendBroadcast(broadcastIntent);
					}
				}
			} 
			else if (Audio56326_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Resources res = null;
				String[] playlistFiles, playlistTitles, playlistDescs, playlistTrackTypes;

				// Taking one snapshot keeps the source fixed even if setCurrentPlaylist replaces
				// the static field during expansion.
				final Playlist unexpandedPlaylist = currentPlaylist;

				String unexpandedPlaylistId = null;

				if (unexpandedPlaylist != null)
				{
					unexpandedPlaylistId = unexpandedPlaylist.getId();
				}

				// Missing resource-id extras default to 0. getStringArray throws
				// Resources.NotFoundException for those, which ends as ERROR_EXPANDING below.
				int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				if (unexpandedPlaylist != null)
				{
					final int playlistFilesResId = resId;

					resId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int playlistTitlesResId = resId;

					resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int playlistDescsResId = resId;

					resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int playlistTrackTypesResId = resId;

					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty string turns saving off here; a null filename with the flag
					// set still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// This return skips every later broadcast, so the only report a receiver gets
					// is the CANCELLED_EXPANDING error.
					if (cancelled)
					{
						playlist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
						return;
					}
					else if ((unexpandedPlaylist != null) && ((res = getResources()) != null))
					{
						// The expander is seeded with the old id and name, and the chain copies
						// description, shuffle, repeat and owner before adding the four parallel
						// resource arrays.
						expandTask = new Playlist.PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());

						if (expandTask != null)
						{
							try
							{
								playlistFiles = res.getStringArray(playlistFilesResId);
								playlistTitles = res.getStringArray(playlistTitlesResId);
								playlistDescs = res.getStringArray(playlistDescsResId);
								playlistTrackTypes = res.getStringArray(playlistTrackTypesResId);

								playlist = expandTask.setDescription(unexpandedPlaylist.getDescription()).setShuffleMode(unexpandedPlaylist.getShuffleMode())
										.setRepeatMode(unexpandedPlaylist.getRepeatMode()).setOwner(unexpandedPlaylist.getOwner())
										.addTracks(playlistFiles, playlistTitles, playlistDescs, playlistTrackTypes).build();
							}
							catch (Resources.NotFoundException e)
							{
								e.printStackTrace();

								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}

					// A cancel during the build is checked before the result, so a finished
					// playlist is dropped if the expander was cancelled.
					if ((expandTask != null) && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before saving, so the save writes the
							// expanded version; savePlaylist then moves the status on from
							// EXPANDED to SAVING and SAVED.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

							this.sendBroadcast(broadcastIntent);
						}

						if (saveAfter)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error carries only
					// the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (Audio56326_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} 
			else if (Audio56326_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// This is done in the onStartCommand method						
			}
		}
	}

	/**
	 * Loads the file with a fresh loader stored in loadTask, so cancel requests can reach it. It
	 * returns the playlist only when it is fresh enough; otherwise it returns null with the reason
	 * left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		long currentTime;
		long savedAt;
		long playlistAge;
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null)
		{
			try
			{
				// The time is read before loading, so time spent reading the file does not count
				// toward the age.
				currentTime = System.currentTimeMillis();

				loadTask.load(this, filename);

				if (!loadTask.isCancelled() && !loadTask.isFailed())
				{
					savedAt = loadTask.timestamp;

					// With the default max age of 86,400,000 ms, a file saved 25 hours ago has age
					// 90,000,000 and is STALE. A timestamp in the future gives a negative age and
					// is also STALE, unless maxAge is zero or less.
					playlistAge = currentTime - savedAt;

					// a non-positive max age accepts a playlist of any age
					if ((maxAge <= 0)
							|| ((playlistAge >= 0) && (playlistAge <= maxAge)))
					{
						playlist = loadTask.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loadTask.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null)
				&& (filename != null)
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The saver goes into loadTask, so onStartCommand's CANCEL handling reaches it too;
			// only onDestroy spares it, by checking for SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);

			if (loadTask == null)
			{
				return;
			}

			try
			{
				loadTask.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				this.sendBroadcast(broadcastIntent);

				return;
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
	 * Updates the field used by broadcasts from this instance and the preference read by
	 * getStatus. commit writes synchronously, so the stored value is in place before the caller
	 * broadcasts.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_PLAYLIST, MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if ((sharedPrefs != null)
				&& ((editor = sharedPrefs.edit()) != null))
		{
			editor.putString(PREF_STATUS, status.name());
			editor.commit();
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;				
		final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_PLAYLIST, MODE_PRIVATE);

		if ((sharedPrefs != null) 
				&& sharedPrefs.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a constant name
			// of PlaylistStatus.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}		

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}		

	/**
	 * Reads the stored status rather than a live field, so the answer holds across service
	 * instances and after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status;
		return ((status = getStatus(context)) == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}		

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status;
		return ((status = getStatus(context)) == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}		

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * EXTRA_STATUS is taken from the status field, so callers set the status first. Null ids are
	 * left out rather than added as null extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.sendBroadcast(broadcastIntent);		
	}
}
