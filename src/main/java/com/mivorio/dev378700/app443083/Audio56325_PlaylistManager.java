/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome with a broadcast carrying a filename, a playlist id or a status name.
 * A load reads a file through PlaylistLoader and rejects it as STALE when its timestamp is too
 * old. An expand rebuilds the current playlist with tracks from four string-array resources and
 * can chain into a save. The last good playlist is kept in a static field shared with the static
 * accessors. Each step's status is also written to SharedPreferences so other components can query
 * progress without a service instance.
 */
package com.mivorio.dev378700.app443083;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev378700.app443083.Playlist.PlaylistExpander;
import com.mivorio.dev378700.app443083.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results by broadcast.
 */
public class Audio56325_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives a single service instance; loads and expansions replace it,
     * and expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread. This field holds the loader of the latest load or
     * save.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Only ever set to true in the shown code, so within one service instance every load or expand
     * handled after a cancel reports cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the status that broadcastError and the NOT_LOADED broadcast put in their
     * STATUS extra; the persisted copy is what getStatus reads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio56325_PlaylistManager() {
        super("Audio56325_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the loader of a save in progress, so it is left alone while
        // SAVING, so that a save is not marked cancelled; the expander is cancelled in every
        // state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    // The cancel is signalled by setting the loader's state field directly.
                    playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles a cancel request right away on the calling thread, so that running
     * loads and expansions stop before the queued work reaches the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Cancel intents are still passed to super below, so one also reaches
                // onHandleIntent, which ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Processes load, expand and save requests on the worker thread, one at a time.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
                // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) when the extra is
                // absent; loadPlaylist treats zero or a negative value as no age limit.
                final long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                // A null or empty filename skips loading and reports ERROR_LOADING; broadcastError
                // then leaves out the FILENAME extra for null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Checked after loading, so a load that finished before the cancel is still
                    // discarded and reported as CANCELLED_LOADING.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null playlist here leaves the status at STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist. Receivers use the STATUS extra to
                        // tell these apart.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded != null) {
                    // Captured up front so the cancel and error broadcasts below carry the id of
                    // the playlist that was to be expanded.
                    String oldPlaylistId = playlistToBeExpanded.getId();
                    // A missing array id is 0, which is never a valid resource id; getStringArray
                    // throws Resources.NotFoundException for it, caught below as ERROR_EXPANDING.
                    int filesArrayId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesArrayId = intent.getIntExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since only the empty string is excluded;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean doSave = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request reached the worker thread ends it
                    // before any resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.getId());
                        return;
                    } else if (playlistToBeExpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(playlistToBeExpanded.getId(), playlistToBeExpanded.getName());
                            if ( playlistExpander != null ) {
                                try {
                                    String[] audioFiles = resources.getStringArray(filesArrayId);
                                    String[] titles = resources.getStringArray(titlesArrayId);
                                    String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                    String[] trackTypes = resources.getStringArray(typesArrayId);

                                    // The new playlist copies description, shuffle mode, repeat
                                    // mode and owner from the current one and takes its tracks
                                    // from the four resource arrays.
                                    expandedPlaylist = playlistExpander
                                            .setDescription(playlistToBeExpanded.getDescription())
                                            .setShuffleMode(playlistToBeExpanded.getShuffleMode())
                                            .setRepeatMode(playlistToBeExpanded.getRepeatMode())
                                            .setOwner(playlistToBeExpanded.getOwner())
                                            .addTracks(
                                                    audioFiles,
                                                    titles,
                                                    descriptions,
                                                    trackTypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    // expandedPlaylist stays null here, so the request ends with
                                    // ERROR_EXPANDING below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // The cancel test comes first, so an expansion cancelled from onStartCommand
                    // is reported as cancelled even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                        sendBroadcast(expandedIntent);
                        // Saving runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This local shadows the static field; a null current playlist makes savePlaylist
                // report ERROR_SAVING.
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH. If the loader reports cancelled
     * without failing, neither branch sets a status, so it stays LOADING and the caller's cancel
     * check reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if ( playlistLoader != null ) {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A timestamp in the future gives a negative age and is also treated as stale.
                    // With the default limit, a file stamped 25 hours ago has age 90,000,000 ms,
                    // above 86,400,000, so it is STALE and null is returned.
                    if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.isFailed()) {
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
     * Every path that does not reach the successful return falls through to ERROR_SAVING: a null
     * playlist, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with the saving loader is what lets onDestroy skip
            // cancelling it while the status is SAVING.
            playlistLoader = new PlaylistLoader(playlist);
            if ( playlistLoader == null ) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persisted with commit(), which writes synchronously, so getStatus from other components
     * sees the new value once this returns, even after the service is gone.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager", Context.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads only the persisted value, so it works from any component with a context and returns
     * UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager", Context.MODE_PRIVATE);
        if ( prefs != null && prefs.contains("STATUS")) {
            // The stored string is turned back into the enum with valueOf, so it must be a name
            // written by setStatus.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers all compare the persisted status, so they reflect the last step recorded by
     * any service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * The STATUS extra comes from the status field, and each caller sets the status before
     * calling, so receivers get the reason for the error. Null filename or id arguments leave
     * those extras out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS", status.name());
        if ( filename != null ) {
            errorIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", filename);
        }
        if ( playlistId != null ) {
            errorIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
