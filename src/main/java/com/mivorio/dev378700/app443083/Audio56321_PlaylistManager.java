/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * intents carrying ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL. onStartCommand sees
 * each intent first on the main thread, so a cancel takes effect at once by flagging the running
 * loader or expander, while onHandleIntent does the queued work. Requests pass results to each
 * other through the static currentPlaylist: a successful load or expand stores its result there,
 * and expand and save read it. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static helpers, and outcomes go
 * out as broadcasts with status, filename or playlist ID extras.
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

public class Audio56321_PlaylistManager extends IntentService
{
	/**
	 * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app443083.Audio56321.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app443083.Audio56321.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app443083.Audio56321.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app443083.Audio56321.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent with CATEGORY_DEFAULT to report outcomes; ERROR always carries the
	 * status name in EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev378700.app443083.Audio56321.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app443083.Audio56321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app443083.Audio56321.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev378700.app443083.Audio56321.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev378700.app443083.Audio56321.PlaylistManager.broadcast.ERROR";
	/**
	 * Private preferences file and key under which setStatus stores the status name for getStatus
	 * to read.
	 */
	private static final String PREFS_FILENAME = "com.mivorio.dev378700.app443083.Audio56321.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * Intent extra keys: FILENAME appears in both requests and broadcasts, while STATUS and
	 * PLAYLIST_ID are only put into broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Loader for the current load or save and expander for the current expand; volatile because
	 * onStartCommand and onDestroy on the main thread cancel them while the worker thread runs
	 * them.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a cancel intent; the load and expand paths check it to report CANCELLED_LOADING or
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set by this instance; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written after a successful load or expand, and read by expand and save as their input
	 * playlist.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(final Playlist value)
	{
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Audio56321_PlaylistManager()
	{
		super("Audio56321_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone during SAVING because savePlaylist reuses the fileTask field, so
		// marking it cancelled here would hit a save rather than a load.
		if (this.status != PlaylistStatus.SAVING && this.fileTask != null && (this.fileTask.isPending() || this.fileTask.isRunning()))
		{
			this.fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning()))
		{
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches tasks
			// already running on the worker instead of waiting behind them; the intent is still
			// queued afterwards, where onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.fileTask != null)
				{
					this.fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expandTask != null)
				{
					this.expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				Playlist playlist;

				// Set the status
				this.setStatus(PlaylistStatus.LOADING);

				// Load the file into a Playlist object
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours. Zero or a negative value turns off the
				// staleness check in loadPlaylist.
				final long staleMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, staleMillis);
				// Cancellation is checked before the result, since loadPlaylist returns null when
				// cancelled and that would otherwise be reported as PLAYLIST_NOT_LOADED.
				if (this.cancelled || (this.fileTask != null && this.fileTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled()))
				{
					// Trigger an error for a cancelled task
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						// If we have a playlist, fire the PLAYLIST_LOADED event
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers can fetch
							// it with getCurrentPlaylist; the broadcast itself carries only the
							// filename.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Fire the PLAYLIST_NOT_LOADED event with the status
						// and the filename.
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist expandedPlaylist = null;

				// Set the status
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					// Nothing to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.getId();

				// Resource IDs of the arrays to expand the playlist with
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still allows autoSave when the flag is set, because only the
				// empty string is excluded; savePlaylist then reports ERROR_SAVING after the
				// EXPANDED broadcast.
				final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// This sees only a cancel that arrived before this point; the check after the
				// build asks the expander itself.
				if (this.cancelled)
				{
					// Trigger an error for a cancelled task
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.getId());
					return;
				}
				else if (playlist != null)
				{
					final Resources resources = this.getResources();
					if (resources != null)
					{
						this.expandTask = new Playlist.PlaylistExpander(playlist.getId(), playlist.getName());
						if (this.expandTask != null)
						{
							try
							{
								final String[] filesForExpansion = resources.getStringArray(filesResId);
								final String[] titlesForExpansion = resources.getStringArray(titlesResId);
								final String[] descriptionsForExpansion = resources.getStringArray(descriptionsResId);
								final String[] trackTypesForExpansion = resources.getStringArray(trackTypesResId);
								// The id and name are kept, the description, modes and owner
								// are copied, and tracks from the four arrays are added.
								expandedPlaylist = this.expandTask
										.setDescription(playlist.getDescription()).setShuffleMode(playlist.getShuffleMode()).setRepeatMode(playlist.getRepeatMode()).setOwner(playlist.getOwner())
										.addTracks(filesForExpansion, titlesForExpansion, descriptionsForExpansion, trackTypesForExpansion)
										.build();
							}
							catch (final Resources.NotFoundException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				// A cancelled expander takes precedence over a built result, so that result is
				// dropped and currentPlaylist keeps its previous value.
				if (this.expandTask != null && this.expandTask.isCancelled())
				{
					// Trigger an error for a cancelled task
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					// If we have a playlist, fire the PLAYLIST_EXPANDED event
					this.setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
						this.sendBroadcast(broadcast);
					}
					// The save runs inside this same worker call rather than as a queued SAVE
					// intent, and uses the expanded playlist directly.
					if (autoSave)
					{
						this.savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				Playlist playlist;

				// Set the status
				this.setStatus(PlaylistStatus.SAVING);

				// Save the current playlist into a file
				playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing or empty filename ends in ERROR_SAVING
				// inside savePlaylist.
				this.savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// No-op; cancelling is handled in onStartCommand
			}
		}

	}

	/**
	 * Returns null for a stale, missing, failed or cancelled load. The status records which one;
	 * the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long staleMillis)
	{
		Playlist playlist = null;
		// The new loader is stored in fileTask so a cancel from onStartCommand or onDestroy can
		// reach it mid-load.
		this.fileTask = new Playlist.PlaylistLoader();
		if (this.fileTask == null)
		{
			return null;
		}
		try
		{
			// Check the file timestamp
			final long now = System.currentTimeMillis();

			// Load the playlist
			this.fileTask.load(this, filename);
			// On a cancel without failure the status stays LOADING here; onHandleIntent then sets
			// CANCELLED_LOADING.
			if (this.fileTask.isCancelled() || this.fileTask.isFailed())
			{
				// Task was cancelled or ran into an error; don't do anything with the data
				if (this.fileTask.isFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// The time was read before the load, so the load's own duration counts toward age.
			// Example: staleMillis 86,400,000 and a file stamped 25 hours before gives age
			// 90,000,000, over the limit, so STALE and null; a stamp later than now gives a
			// negative age and is also STALE.
			final long age = now - this.fileTask.timestamp;
			if (staleMillis > 0 && (age < 0 || age > staleMillis))
			{
				// Stale playlist
				this.setStatus(PlaylistStatus.STALE);
			}
			else
			{
				// Fresh playlist
				playlist = this.fileTask.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (final FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to be
			// reported as NOT_FOUND rather than ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			// Trigger an error: nothing to save or no name to save it to
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		else
		// Save the file
		{
			this.setStatus(PlaylistStatus.SAVING);
			// The loader is built around the playlist to save and replaces any previous loader in
			// fileTask.
			this.fileTask = new Playlist.PlaylistLoader(playlist);
			if (this.fileTask == null)
			{
				return;
			}
			try
			{
				this.fileTask.save(this, filename);
				// SAVED is stored before the broadcast so receivers calling getStatus see it.
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(broadcast);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		// If we make it here, we had an error saving the file.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus value)
	{
		this.status = value;
		// commit writes synchronously, so the stored status is in place before any broadcast that
		// follows.
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS_KEY, value.name());
				editor.commit();
			}

		}
	}

	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS_KEY))
			{
				// A missing key yields UNKNOWN; a stored name matching no PlaylistStatus constant
				// makes valueOf throw IllegalArgumentException.
				retval = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}

	/**
	 * These helpers read the persisted status, not the field, so any component with a context can
	 * call them without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the failure status first; filename and
		// playlist ID are added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcast);
	}

}
