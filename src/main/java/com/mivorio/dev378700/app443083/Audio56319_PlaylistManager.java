/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * rejects it when it is older than a maximum age. EXPAND rebuilds the loaded playlist with tracks
 * from four string-array resources, and SAVE writes it back to a file. Steps pass results through
 * the static loadedPlaylist, which a successful load or expansion replaces before its broadcast
 * goes out. Each status change is kept in a volatile field and also committed to private
 * SharedPreferences, so other components can query progress through readStatus and the is helpers.
 * CANCEL is caught in onStartCommand, and the worker checks the resulting flags after loading and
 * around expansion.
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

public class Audio56319_PlaylistManager extends IntentService {
  private static final String CANCEL_ACTION =
      "com.mivorio.dev378700.app443083.Audio56319.PlaylistManager.action.CANCEL";
  private static final String LOAD_ACTION =
      "com.mivorio.dev378700.app443083.Audio56319.PlaylistManager.action.LOAD";
  private static final String EXPAND_ACTION =
      "com.mivorio.dev378700.app443083.Audio56319.PlaylistManager.action.EXPAND";
  private static final String SAVE_ACTION =
      "com.mivorio.dev378700.app443083.Audio56319.PlaylistManager.action.SAVE";
  private static final String EXTRA_FILENAME =
      "com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS =
      "com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MS =
      "com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Every result broadcast carries CATEGORY_DEFAULT; receivers tell outcomes apart by action and
   * read EXTRA_STATUS, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev378700.app443083.Audio56319.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev378700.app443083.Audio56319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR =
      "com.mivorio.dev378700.app443083.Audio56319.PlaylistManager.broadcast.ERROR";
  /**
   * Resource ids of the four string arrays read in EXPAND, passed to addTracks in the order files,
   * titles, descriptions, track types.
   */
  private static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.mivorio.dev378700.app443083.Audio56319.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.mivorio.dev378700.app443083.Audio56319.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Preferences file and key holding the status name, written by setStatus and read back by
   * readStatus.
   */
  private static final String PREFS_NAME =
      "com.mivorio.dev378700.app443083.Audio56319.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";
  /**
   * Shared by every service instance and by package callers through the static accessors; LOAD and
   * EXPAND replace it, while EXPAND and SAVE read it.
   */
  private static Playlist loadedPlaylist;
  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; once set it stays true for this instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the current load, or of the current save because savePlaylist reuses this
   * field; onDestroy tells the two apart by status.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expandTask;

  public Audio56319_PlaylistManager() {
    super("Audio56319_PlaylistManager");
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // While status is SAVING, loadTask holds the saving loader, so it is left alone to let the
    // write finish; only a pending or running load is marked CANCELLED.
    if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isPending() || loadTask
        .isRunning())) {
      loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
      expandTask.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled here because onStartCommand runs on the main thread as soon as the intent arrives,
    // whereas onHandleIntent would see it only after queued work ends; the intent is still passed
    // to super, so it also reaches the empty CANCEL branch.
    if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
      cancelled = true;
      if (loadTask != null) {
        loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expandTask != null) {
        expandTask.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (LOAD_ACTION.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; zero or a negative
        // value turns the age check off in loadPlaylist.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24 * 60 * 60 * 1000);
        Playlist loaded = null;
        if ((filename != null) && !"".equals(filename)) {
          // Try to load the result into a Playlist object. If loading fails, or the file is stale,
          // loaded will equal null.
          loaded = loadPlaylist(filename, maxAgeMillis);
          // A cancelled loader sets no status in loadPlaylist, so status is still LOADING until
          // this branch replaces it.
          if (cancelled || (loadTask != null && loadTask.isCancelled())
              || (expandTask != null && expandTask.isCancelled())) {
            // Loading has been cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loaded != null) {
            // Successfully loaded so broadcast the fact
            if (loaded != null) {
              Intent result = new Intent();
              result.setAction(BROADCAST_PLAYLIST_LOADED);
              result.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is set before sending, so receivers calling getLoadedPlaylist
              // see the new one; status stays FRESH from loadPlaylist.
              setLoadedPlaylist(loaded);
              result.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(result);
            }
          } else {
            // Unable to load the playlist
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Status is STALE, NOT_FOUND or ERROR_LOADING.
            result.putExtra(EXTRA_STATUS, status.name());
            result.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(result);
          }
        } else {
          // Covers a null or empty filename; broadcastError adds the filename extra only when it
          // is not null.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (EXPAND_ACTION.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        String playlistId = null;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String filename;
        boolean save = false;
        Playlist loaded = getLoadedPlaylist();
        Playlist expanded = null;

        if (loaded != null) {
          playlistId = loaded.getId();
          // Missing extras give 0, which getStringArray rejects with Resources.NotFoundException.
          // That is caught below, and the null expanded playlist is reported as ERROR_EXPANDING.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename also passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if (!"".equals(filename)) {
             save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          // Checked before any resource is read; returning skips the result checks below.
          if (cancelled) {
            // Cancelled before expanding
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loaded.getId());
            return;
          } else if (loaded != null) {
            Resources res = getResources();
            if (res != null) {
              expandTask = new Playlist.PlaylistExpander(loaded.getId(), loaded.getName());
              if (expandTask != null) {
                try {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  // The expander keeps the loaded playlist's id and name and is given its
                  // description, shuffle mode, repeat mode and owner; the four arrays are matched
                  // by position.
                  expanded = expandTask.setDescription(loaded.getDescription())
                      .setShuffleMode(loaded.getShuffleMode())
                      .setRepeatMode(loaded.getRepeatMode())
                      .setOwner(loaded.getOwner())
                      .addTracks(files, titles, descriptions, trackTypes).build();
                } catch (Resources.NotFoundException e) {
                  e.printStackTrace();
                }
              }
            }
          }

          // A cancel through expandTask.cancel() wins over any playlist that was built.
          if ((expandTask != null) && expandTask.isCancelled()) {
            // Expanding has been cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (expanded != null) {
              Intent result = new Intent();
              result.setAction(BROADCAST_PLAYLIST_EXPANDED);
              result.addCategory(Intent.CATEGORY_DEFAULT);
              setLoadedPlaylist(expanded);
              result.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
              sendBroadcast(result);
            }

            // Saving runs after the EXPANDED broadcast, so status then moves on to SAVING and to
            // SAVED or ERROR_SAVING, each with its own broadcast.
            if (save) {
              savePlaylist(expanded, filename);
            }
          } else {
            // Unable to expand the playlist
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Unable to expand the playlist because it is null
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (SAVE_ACTION.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever loadedPlaylist holds now; a null playlist or a null or empty filename
        // ends in ERROR_SAVING.
        Playlist playlist = getLoadedPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (CANCEL_ACTION.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  /**
   * Returns the playlist only when the file loads, is neither cancelled nor failed, and is young
   * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING
   * left unchanged on cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    loadTask = new Playlist.PlaylistLoader();
    if (loadTask != null) {
      try {
        // Taken before loading, so time spent reading the file does not count toward the age.
        long now = System.currentTimeMillis();

        loadTask.load(this, filename);
        if (!loadTask.isCancelled() && !loadTask.isFailed()) {
          // If the file is not too old, actually load it
          long age = now - loadTask.timestamp;
          // With the one-day default, a timestamp 90,000,000 ms before now gives an age above
          // 86,400,000, so the result is STALE and null; a future timestamp gives a negative age
          // and is also STALE.
          if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
            playlist = loadTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loadTask.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
   * and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The saving loader goes into loadTask, which is why onDestroy skips cancelling it while
      // status is SAVING.
      loadTask = new Playlist.PlaylistLoader(playlist);
      if (loadTask == null) {
        return;
      }
      try {
        loadTask.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is set first, so broadcastError reports this value; commit() writes synchronously,
   * so the stored status is in place before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing is stored; only setStatus writes the key, always with an enum
   * name, and a name matching no constant would make valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((preferences != null) && preferences.contains(PREFS_STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN
          .name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read the persisted value rather than the field, so any component with a context
   * can call them.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Reports the status current at the call, so callers must set the status first; the filename and
   * playlist id extras are added only when not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent result = new Intent();
    result.setAction(BROADCAST_ERROR);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      result.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(result);
  }

}
