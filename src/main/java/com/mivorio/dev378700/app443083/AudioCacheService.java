/*
 * Android service that owns one in-memory audio cache map and drives downloads, deletes and saving
 * or loading that map through the FileDownloader, AudioCacheSaver and AudioCacheLoader services,
 * whose results come back as broadcasts to three receivers registered in onCreate. Every status
 * change on the map is re-sent as a STATUS_CHANGE broadcast and passed to an optional client
 * listener. Saves and loads are kept in order by name fields: requestItem for a different file
 * first saves the loaded one and parks the new name in pendingFileName, and the saver receiver
 * starts that load once the save ends in any way. The CacheServiceConnector methods forward to the
 * map and return neutral defaults once onDestroy has set it to null.
 */
package com.mivorio.dev378700.app443083;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheServiceConnector by forwarding each call to audioCache, so clients bound through
 * ServiceBinder can use the service as if it were the map.
 */
public class AudioCacheService
		extends Service
		implements CacheServiceConnector
{
	/**
	 * Client listener set by setListener; may be null, and is called after each status broadcast.
	 */
	private CacheServiceConnector.StatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * The map every operation works on; replaced by the instance the loader sends back and set to
	 * null in onDestroy, which is why every method checks it for null first.
	 */
	private CacheServiceConnector audioCache;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean saving;
	private boolean loading;
	/**
	 * File a save is running for, or empty when none; saveCache skips a request naming it, and the
	 * saver receiver only handles broadcasts that carry it.
	 */
	private String savingFileName;
	/**
	 * File a load is running for, or empty when none; used the same way by loadCache and the
	 * loader receiver.
	 */
	private String loadingFileName;
	/**
	 * File the current map was loaded from; stays empty until a LOADED broadcast is handled, and
	 * requestItem and onDestroy use it as the save target.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the running save ends; empty means nothing is waiting.
	 */
	private String pendingFileName = "";
	private final Handler handler = new Handler();

	public AudioCacheService()
	{
		// Creating the map here lets the delegate methods work even before onCreate runs.
		audioCache = new AudioCacheMap();
	}

	@Override
	public void onCreate()
	{
		// Replaces a null map or the shared EMPTY instance, so status changes are never relayed
		// from the shared empty map.
		if (audioCache == null || audioCache == AudioCacheMap.EMPTY)
			audioCache = new AudioCacheMap();
		// Relays each status change on the map as a broadcast first, then to the client listener
		// if one is set.
		audioCache.setListener(new StatusListener()
		{
			@Override
			public final void onStatusChanged(final String path, final CacheItem.Status status)
			{
				broadcastStatusChange(path, status);
				if (listener != null)
					listener.onStatusChanged(path, status);
			}
		});

		if (downloaderReceiver == null)
		{
			// Listens for the four outcomes FileDownloader reports for a download.
			IntentFilter fileDownLoadedFilter =
					new IntentFilter("com.mivorio.dev378700.app443083.FileDownloader.broadcast.DOWNLOADED");
			fileDownLoadedFilter.addAction("com.mivorio.dev378700.app443083.FileDownloader.broadcast.DOWNLOADING");
			fileDownLoadedFilter.addAction("com.mivorio.dev378700.app443083.FileDownloader.broadcast.CANCELLED");
			fileDownLoadedFilter.addAction("com.mivorio.dev378700.app443083.FileDownloader.broadcast.ERROR");
			// An intent that carries the DEFAULT category only matches a filter that lists it, so
			// each filter here adds it.
			fileDownLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, fileDownLoadedFilter);
			}
		}

		// Registering the saver receiver also resets the save state, so no earlier file name
		// blocks a new save.
		if (saverReceiver == null)
		{
			IntentFilter audioCacheSavedFilter =
					new IntentFilter("com.mivorio.dev378700.app443083.AudioCacheSaver.broadcast.SAVED");
			audioCacheSavedFilter.addAction("com.mivorio.dev378700.app443083.AudioCacheSaver.broadcast.CANCELLED");
			audioCacheSavedFilter.addAction("com.mivorio.dev378700.app443083.AudioCacheSaver.broadcast.ERROR");
			audioCacheSavedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, audioCacheSavedFilter);
				saving = false;
				savingFileName = "";
			}
		}

		// Same setup for the loader's LOADED, CANCELLED and ERROR broadcasts, resetting the load
		// state.
		if (loaderReceiver == null)
		{
			IntentFilter audioCacheLoadedFilter =
					new IntentFilter("com.mivorio.dev378700.app443083.AudioCacheLoader.broadcast.LOADED");
			audioCacheLoadedFilter.addAction("com.mivorio.dev378700.app443083.AudioCacheLoader.broadcast.CANCELLED");
			audioCacheLoadedFilter.addAction("com.mivorio.dev378700.app443083.AudioCacheLoader.broadcast.ERROR");
			audioCacheLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, audioCacheLoadedFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		// From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out of these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Dispatches on the action; START and SET_ITEM only make sure the service is running.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev378700.app443083.AudioCache.action.START"))
		{
			// do nothing
		}
		else if (action.equals("com.mivorio.dev378700.app443083.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name.
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev378700.app443083_cache.dat";
			saveCache(filename);
		}
		else if (action.equals("com.mivorio.dev378700.app443083.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev378700.app443083_cache.dat";
			loadCache(filename);
		}
		else if (action.equals("com.mivorio.dev378700.app443083.AudioCache.action.SET_ITEM"))
		{
			// do nothing
		}
		else if (action.equals("com.mivorio.dev378700.app443083.AudioCache.action.DOWNLOAD"))
		{
			String fromURI = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev378700.app443083.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev378700.app443083.extra.AUTOPLAY", false);
			download(fromURI, overwrite, autoplay);
		}
		else if (action.equals("com.mivorio.dev378700.app443083.AudioCache.action.DELETE"))
		{
			String fromURI = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FROM_URI");
			deleteItem(fromURI);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service with
		// a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Sends the whole map, parcelled in the intent, to AudioCacheSaver. The cast needs audioCache
	 * to be an AudioCacheMap. Example: while "a.dat" is saving, a second saveCache("a.dat") does
	 * nothing until a saver broadcast clears savingFileName; saveCache("b.dat") starts at once and
	 * replaces savingFileName, so later broadcasts for "a.dat" no longer match.
	 */
	private void saveCache(final String filename)
	{
		if (filename != null &&
				filename.length() > 0 &&
				audioCache != null &&
				!filename.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.mivorio.dev378700.app443083.extra.AUDIO_CACHE", AudioCacheMap.class.cast(audioCache));
			intent.putExtra("com.mivorio.dev378700.app443083.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}

	/**
	 * Starts AudioCacheLoader for the file unless that same file is already loading; the map
	 * arrives later in the LOADED broadcast. If the file being loaded is the pending one, pending
	 * is cleared so it is not loaded twice.
	 */
	final void loadCache(String filename)
	{
		if (filename != null &&
				filename.length() > 0 &&
				audioCache != null &&
				!filename.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev378700.app443083.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	/**
	 * Makes the named cache file the active one. Example: with "a.dat" loaded,
	 * requestItem("b.dat") sets pending to "b.dat" and saves "a.dat"; the SAVED, CANCELLED or
	 * ERROR broadcast for "a.dat" then calls loadCache("b.dat"). With nothing loaded it loads at
	 * once; asking for the loaded file only clears any pending request.
	 */
	public final void requestItem(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (loadedFileName == null || loadedFileName.length() == 0)
			{
				loadCache(filename);
			}
			else if (!filename.equals(loadedFileName))
			{
				// save the current cache first, the requested one is loaded once saving ends
				pendingFileName = filename;
				saveCache(loadedFileName);
			}
			else
				pendingFileName = "";
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns a binder that wraps this service so bound clients call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	/**
	 * Each broadcast helper below builds an intent with its own AudioCache action plus the DEFAULT
	 * category and sends it through sendBroadcast.
	 */
	final void broadcastDownloading(final String fromURI, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev378700.app443083.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", fromURI);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.TO_PATH", path);

		sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromURI, final String path, final boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev378700.app443083.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", fromURI);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.TO_PATH", path);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(final String path, final CacheItem.Status status)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev378700.app443083.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name string, not as the enum itself.
		intent.putExtra("com.mivorio.dev378700.app443083.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev378700.app443083.extra.FILE", path);

		sendBroadcast(intent);
	}

	final void broadcastSaved(final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev378700.app443083.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.FILENAME", path);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev378700.app443083.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.FILENAME", path);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev378700.app443083.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.FILENAME", path);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromURI, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev378700.app443083.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", fromURI);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev378700.app443083.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra is still sent, so receivers of ERROR always find the key.
		intent.putExtra("com.mivorio.dev378700.app443083.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastErrorForFile(final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev378700.app443083.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.FILE", path);
		sendBroadcast(intent);
	}

	/**
	 * Callers pass the source URI or a file name as path; deleteItem, for instance, passes the
	 * URI.
	 */
	final void broadcastErrorMessage(final String path, final String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev378700.app443083.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev378700.app443083.extra.FILE", path);
		sendBroadcast(intent);
	}

	/**
	 * Returns true when the item is already cached with its file on disk, which sends
	 * ALREADY_IN_CACHE and starts no download, or when a download was handed to FileDownloader. It
	 * returns false for a null or empty URI, no map, or storage that is not writable. A cached
	 * entry whose file is gone falls through and downloads again.
	 */
	public final boolean download(final String fromURI, final boolean overwrite, final boolean autoplay)
	{
		boolean downloadStarted = false;
		if (audioCache != null && fromURI != null && fromURI.length() > 0)
		{
			boolean download = true;
			if (!overwrite && audioCache.isCached(fromURI))
			{
				final String path = audioCache.getPath(fromURI);
				final File file = new File(path);
				if (file.exists())
				{
					audioCache.setStatus(fromURI, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev378700.app443083.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", fromURI);
					intent.putExtra("com.mivorio.dev378700.app443083.extra.TO_PATH", path);
					intent.putExtra("com.mivorio.dev378700.app443083.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					download = false;
					downloadStarted = true;
				}
			}

			if (download && CachePreferences.isStorageWritable())
			{
				// QUEUED is set before the downloader starts; FileDownloader's DOWNLOADING
				// broadcast later moves it on.
				audioCache.setStatus(fromURI, CacheItem.Status.QUEUED);

				// download is queued -> it will be scheduled asynchronously
				(new File(audioCache.getCacheDirectory())).mkdirs();
				final String filepath = audioCache.generatePath(fromURI);
				// The generated path is stored in the map first, and TO_PATH below is read back
				// from it.
				audioCache.setPath(fromURI, filepath);
				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", fromURI);
				i.putExtra("com.mivorio.dev378700.app443083.extra.TO_PATH", audioCache.getPath(fromURI));
				i.putExtra("com.mivorio.dev378700.app443083.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.mivorio.dev378700.app443083.extra.AUTOPLAY", autoplay);
				// The caller's overwrite flag only decides the cache check above; FileDownloader
				// always receives false.
				i.putExtra("com.mivorio.dev378700.app443083.extra.OVERWRITE", false);
				ArrayList<String> notAcceptable = new ArrayList<String>();
				notAcceptable.add("text/html");
				i.putStringArrayListExtra("com.mivorio.dev378700.app443083.extra.UNACCEPTABLE_MIME_TYPES", notAcceptable);
				startService(i);

				downloadStarted = true;
			}
		}
		return downloadStarted;
	}

	/**
	 * Only a DOWNLOADING item gets a CANCEL request; its status changes later, when the
	 * downloader's CANCELLED broadcast reaches FileDownloaderReceiver. Any other status is left as
	 * it is.
	 */
	public final void cancelDownload(final String fromURI)
	{
		if (audioCache != null && fromURI != null && fromURI.length() > 0)
		{
			CacheItem.Status status = audioCache.getStatus(fromURI);
			if (status == CacheItem.Status.QUEUED)
			{
				// queued items are left as they are
			}
			else if (status == CacheItem.Status.DOWNLOADING)
			{
				Intent i = new Intent("com.mivorio.dev378700.app443083.FileDownloader.action.CANCEL", null,  getApplicationContext(),
						FileDownloader.class);
				i.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", fromURI);
				startService(i);
			}
		}
	}

	/**
	 * Returns false when a guard fails; otherwise true, even though the file is deleted later in
	 * the background, with the outcome reported by a DELETED or ERROR broadcast. An entry with an
	 * empty path returns true and nothing changes.
	 */
	public final boolean deleteItem(final String fromURI)
	{
		boolean result = true;
		if (audioCache != null &&
				fromURI != null &&
				fromURI.length() > 0 &&
				CachePreferences.isStorageWritable() &&
				audioCache.isCached(fromURI))
		{
			final String path = audioCache.getPath(fromURI);
			if (path != null && path.length() > 0)
			{
				final File file = new File(path);
				// delete in a background task instead of in main thread.
				if (file.exists())
				{
					// Runs when the background delete ends: on success the entry is kept but
					// marked not completed and READY; on failure an error naming the path is
					// broadcast.
					DeleteFileTask.Listener deleteListener = new DeleteFileTask.Listener()
					{
						@Override
						public final void onFinished(final boolean deleted)
						{
							if (deleted)
							{
								audioCache.setCompleted(fromURI, false);
								audioCache.setStatus(fromURI, CacheItem.Status.READY);
								broadcastDeleted(fromURI, path);
							}
							else
							{
								broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
							}
						}
					};

					DeleteFileTask deleteTask = new DeleteFileTask(deleteListener);
					deleteTask.execute(path);
				}
				else
				{
					// file doesn't exist, just reset the item
					audioCache.setCompleted(fromURI, false);
					audioCache.setStatus(fromURI, CacheItem.Status.READY);
				}
			}
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Updates the map from FileDownloader broadcasts, ignoring any URI the map does not contain.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev378700.app443083.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromURI = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && audioCache.contains(fromURI))
				{
					final String path = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.TO_PATH");
					audioCache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
					broadcastDownloading(fromURI, path);
				}
			}

			// This check is a separate if, not an else-if, so it is also tested after the
			// DOWNLOADING branch; the actions differ, so at most one branch runs.
			if ("com.mivorio.dev378700.app443083.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromURI = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && audioCache.contains(fromURI))
				{
					final String path = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.TO_PATH");
					// The completed flag is set before the status, so the entry is already
					// complete when it becomes DOWNLOADED.
					audioCache.setCompleted(fromURI, true);
					audioCache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev378700.app443083.extra.AUTOPLAY", false);
					broadcastDownloaded(fromURI, path, autoplay);
				}
			}
			else if ("com.mivorio.dev378700.app443083.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromURI = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && audioCache.contains(fromURI))
				{
					// A cancel only changes the status; the status relay set up in onCreate and
					// after each load sends the notice.
					audioCache.setStatus(fromURI, CacheItem.Status.CANCELLED);
				}
			}
			else if ("com.mivorio.dev378700.app443083.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromURI = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && audioCache.contains(fromURI))
				{
					audioCache.setStatus(fromURI, CacheItem.Status.ERROR);
					final String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.ERROR_MESSAGE");
					// A downloader message is passed on with the URI; without one, the generic
					// ERROR with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						broadcastErrorMessage(fromURI, errorMessage);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Handles saver broadcasts only for the file named in savingFileName. Each outcome, including
	 * cancel and error, clears the save state and then starts any pending load, so a failed save
	 * still moves on to the requested file.
	 */
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev378700.app443083.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastSaved(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev378700.app443083.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev378700.app443083.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader broadcasts only for the file named in loadingFileName. On CANCELLED or ERROR
	 * the current map and loadedFileName stay as they were.
	 */
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev378700.app443083.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					// The loaded name is recorded before the map is swapped, so a later
					// requestItem or onDestroy saves back to this file.
					loadedFileName = fileName;
					// The map received in the broadcast replaces the current one, so the status
					// relay must be attached to the new instance.
					audioCache = AudioCacheMap.class.cast(intent.getParcelableExtra("com.mivorio.dev378700.app443083.extra.AUDIO_CACHE"));
					if (fileName.equals(pendingFileName))
						pendingFileName = "";
					audioCache.setListener(new StatusListener()
					{
						@Override
						public final void onStatusChanged(final String path, final CacheItem.Status status)
						{
							broadcastStatusChange(path, status);
							if (listener != null)
								listener.onStatusChanged(path, status);
						}
					});

					broadcastLoaded(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev378700.app443083.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev378700.app443083.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Each connector method below forwards to the map, or returns an empty string, an empty item,
	 * false or NONE when the map is null.
	 */
	@Override
	public final String getCacheDirectory()
	{
		return audioCache != null ? audioCache.getCacheDirectory() : "";
	}

	@Override
	public final CacheItem getCacheItem(final String fromURI)
	{
		return audioCache != null ? audioCache.getCacheItem(fromURI) : CacheItem.empty();
	}

	@Override
	public final boolean contains(final String fromURI)
	{
		return audioCache != null && audioCache.contains(fromURI);
	}

	@Override
	public final boolean isCached(String path)
	{
		return audioCache != null && audioCache.isCached(path);
	}

	@Override
	public final void setCompleted(final String fromURI, final boolean completed)
	{
		if (audioCache != null)
			audioCache.setCompleted(fromURI, completed);
	}

	@Override
	public final void setProgress(String path, int progress)
	{
		if (audioCache != null)
			audioCache.setProgress(path, progress);
	}

	@Override
	public final CacheItem.Status getStatus(final String path)
	{
		return audioCache != null ? audioCache.getStatus(path) : CacheItem.Status.NONE;
	}

	@Override
	public final void setStatus(final String fromURI, final CacheItem.Status status)
	{
		if (audioCache != null)
			audioCache.setStatus(fromURI, status);
	}

	@Override
	public final void setProgressAndStatus(final String fromURI, final int progress, final CacheItem.Status status)
	{
		if (audioCache != null)
			audioCache.setProgressAndStatus(fromURI, progress, status);
	}

	@Override
	public final void setPath(final String fromURI, final String toPath)
	{
		if (audioCache != null)
			audioCache.setPath(fromURI, toPath);
	}

	@Override
	public final String getPath(final String fromURI)
	{
		return audioCache != null ? audioCache.getPath(fromURI) : "";
	}

	@Override
	public final String getTempPath(final String fromURI)
	{
		return audioCache != null ? audioCache.getTempPath(fromURI) : "";
	}

	@Override
	public final String generatePath(final String fromURI)
	{
		return audioCache != null ? audioCache.generatePath(fromURI) : "";
	}

	/**
	 * Stores the client listener on the service, not on the map; the map keeps the relay, which
	 * calls this listener.
	 */
	@Override
	public final void setListener(final StatusListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Unregisters all three receivers and resets the save and load state, then saves the loaded
	 * map one last time. Clearing savingFileName first means an earlier save of the same file
	 * cannot block this one. No receiver is left to handle its result, and nothing is saved if no
	 * file was ever loaded.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		saveCache(loadedFileName);

		if (audioCache != null)
			audioCache.setListener(null);
		// After this, the connector methods return their defaults instead of touching a map.
		audioCache = null;
	}
}
