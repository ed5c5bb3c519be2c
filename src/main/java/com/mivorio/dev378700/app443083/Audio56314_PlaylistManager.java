/*
 * Runs playlist work on the service's single worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each request is an Intent whose action picks a branch in onHandleIntent, and each
 * outcome is announced by a broadcast in CATEGORY_DEFAULT, with failures going through
 * broadcastError. Every step records its status both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static loadStatus helpers. The
 * loaded or expanded playlist lives in a static field, so an expand or save request works on
 * whatever an earlier load, expand or setCurrentPlaylist left there. Cancel requests are handled
 * in onStartCommand on the main thread, which flags the loader or expander that the worker thread
 * is using.
 */
package com.mivorio.dev378700.app443083;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of Playlists.
 * Playlist loading is done in the manager background thread.
 *
 */
public class Audio56314_PlaylistManager extends IntentService {
    // Broadcast actions
    /* package */ static final String ACTION_ERROR =
            "com.mivorio.dev378700.app443083.Audio56314.PlaylistManager.broadcast.ERROR";
    /* package */ static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev378700.app443083.Audio56314.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /* package */ static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev378700.app443083.Audio56314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /* package */ static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev378700.app443083.Audio56314.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /* package */ static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev378700.app443083.Audio56314.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_LOAD =
            "com.mivorio.dev378700.app443083.Audio56314.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev378700.app443083.Audio56314.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev378700.app443083.Audio56314.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev378700.app443083.Audio56314.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /* package */ static final String EXTRA_STATUS =
            "com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS";
    /* package */ static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.mivorio.dev378700.app443083.Audio56314.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product is still below the int limit, so
     * it does not overflow before being widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static, so the playlist outlives this service instance, which stops itself once its queue is
     * empty; EXPAND and SAVE read it, and LOAD and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes these fields on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so it also affects every later request that
     * this same service instance handles.
     */
    private volatile boolean cancelled;

    public Audio56314_PlaylistManager() {
        super("Audio56314_PlaylistManager");
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels the loader only when the status is not SAVING, because during a save the loader
     * field holds the loader that savePlaylist created; the expander is cancelled whenever it is
     * pending or running.
     */
    @Override
    public void onDestroy() {
        // Cancel loader and expander
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while
     * onHandleIntent is busy with an earlier request. The cancel intent is still passed to super
     * and queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Cancel loader
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel expander
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its second round of
                // cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty name sets ERROR_LOADING; broadcastError adds the filename
                // extra only when the name is non-null.
                if (fileName == null || "".equals(fileName)) {
                    // Invalid fileName
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load playlist
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that was read in
                    // full is still dropped. Because && binds tighter than ||, each field is
                    // null-checked before its isCancelled call.
                    if (cancelled || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        // Cancelled. Broadcast error
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Broadcast loaded intent
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored so that later EXPAND and SAVE requests work on this playlist;
                            // the loaded broadcast carries only the file name.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Broadcast not loaded intent
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call during expansion does not
                // change which playlist is expanded.
                final Playlist unExpandedPlaylist = currentPlaylist;
                if (unExpandedPlaylist != null) {
                    final String unExpandedPlaylistId = unExpandedPlaylist.getId();
                    // Absent resource ids default to 0, which is not a valid resource id and makes
                    // getStringArray throw Resources.NotFoundException. That is caught below, and
                    // the null playlist is reported as ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Save is requested only when a name is present or absent, not when it is
                    // empty. A null name still reads the flag, so savePlaylist then rejects the
                    // null name and reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unExpandedPlaylist.getId());
                        return;
                    } else {
                        // Expand unExpandedPlaylist
                        final Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before the resource arrays are read, so
                            // onStartCommand or onDestroy can cancel it while it is building.
                            expander = new Playlist.PlaylistExpander(unExpandedPlaylist.getId(),
                                    unExpandedPlaylist.getName());
                            if (expander != null) {
                                try {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copies description, shuffle mode, repeat mode and owner from
                                    // the unexpanded playlist and passes the four resource arrays
                                    // to addTracks. If any array lookup throws, playlist stays
                                    // null and the request ends as ERROR_EXPANDING.
                                    playlist = expander.setDescription(unExpandedPlaylist.getDescription())
                                            .setShuffleMode(unExpandedPlaylist.getShuffleMode())
                                            .setRepeatMode(unExpandedPlaylist.getRepeatMode())
                                            .setOwner(unExpandedPlaylist.getOwner())
                                            .addTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence over a finished playlist, and the unexpanded
                    // id is reported so receivers can tell which expansion stopped.
                    if (expander != null && expander.isCancelled()) {
                        // Expander has been cancelled, broadcast error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unExpandedPlaylistId);
                    } else if (playlist != null) {
                        // Expander has finished, broadcast expanded intent.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(expandedIntent);
                        }
                        // Runs after the expanded broadcast, so the status left at the end is
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (save) {
                            // Save checked. Save expanded playlist
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // Expander encountered an error. Broadcast error intent.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unExpandedPlaylistId);
                    }
                } else {
                    // No unexpanded playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Works on the static playlist; when none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Done by onStartCommand instead
            }
        }
    }

    /**
     * Static, so components can read the last recorded status without a service instance; returns
     * UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistPrefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (playlistPrefs != null) {
            if (playlistPrefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(playlistPrefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Each helper reads the stored status afresh, so a status left by an earlier or stopped
     * service instance also counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a playlist only on the fresh path; every other path returns null and leaves the
     * reason in status (ERROR_LOADING, STALE or NOT_FOUND). A cancelled load leaves LOADING, which
     * onHandleIntent then replaces.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            // Unable to create loader
            return null;
        }
        try {
            // The time is taken before loading, so load time is not counted as age. With the
            // default max age of 86,400,000 ms, a timestamp 90,000,000 ms old is stale, and a
            // timestamp in the future (negative age) is also stale. A max age of zero or less
            // turns the check off.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // A cancelled or failed open returns null. A failed one sets ERROR_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                // Cancelled or failed
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else if (maxAgeMillis > 0 &&
                    ((now - loader.timestamp) < 0 || (now - loader.timestamp) > maxAgeMillis)) {
                // Is stale
                setStatus(PlaylistStatus.STALE);
            } else {
                // Persisted and fresh. Read details.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as an error. This catch must
            // come before the IOException catch because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED only after a successful save. A null playlist, a null or empty
     * name, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one built around the playlist, which is why onDestroy
            // leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                // Unable to create playlist loader in order to save the playlist
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast saved
                final Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(savedIntent);
                // Returns early so the failure path below runs only when validation or the save
                // failed.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Failed to save. Broadcast error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is updated first, for broadcastError and the not-loaded broadcast. commit writes
     * synchronously, so pollers see the new status before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences playlistPrefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (playlistPrefs != null) {
            final SharedPreferences.Editor playlistPrefsEd = playlistPrefs.edit();
            if (playlistPrefsEd != null) {
                playlistPrefsEd.putString(PREF_STATUS, status.name());
                playlistPrefsEd.commit();
            }
        }
    }

    /**
     * Takes the status name from the field, so callers must call setStatus before this; either
     * extra is left out when its argument is null.
     */
    private void broadcastError(String fileName, String unExpandedPlaylistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (unExpandedPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, unExpandedPlaylistId);
        }
        sendBroadcast(errorIntent);
    }
}
