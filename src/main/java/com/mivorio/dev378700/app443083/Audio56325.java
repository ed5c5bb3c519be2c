/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives a bound AudioService by sending it startService intents whose action
 * strings the service supplies. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio56325_PlaylistManager, which passes the Playlist
 * object through its static current-playlist slot and reports back through broadcasts. onStart
 * binds the service and registers the three receivers, and onStop undoes both, so service and
 * manager events reach the screen only between those calls. Shuffle and repeat choices are kept in
 * a shared preferences file, the list's scroll position in the activity's own preferences, and
 * dialog and status text in the saved instance state. Track details are fetched by background
 * loaders started from onPrepareDialog and shown in a managed dialog.
 */
package com.mivorio.dev378700.app443083;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Activity for streaming audio files
 */
public class Audio56325 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GET_TRACK_INFO is the indeterminate spinner shown while metadata loads, and
     * DIALOG_TRACK_INFO is the dialog that shows the loaded fields.
     */
    private static final int DIALOG_TERMS_PRIVACY = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateContextMenu adds each entry with one of these as its group
     * and the row's adapter position as its item id, and onContextItemSelected switches on the
     * group and adds listOffset to the item id to get the playlist index. The values must stay
     * distinct, because that switch tells the actions apart by group alone.
     */
    private static final int SET_AS_RINGTONE_GROUP = 1;
    private static final int SET_AS_NOTIFICATION_GROUP = 2;
    private static final int SET_AS_ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_TRACK_GROUP = 11;
    private static final int DOWNLOAD_TRACK_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_TRACK_GROUP = 14;
    private static final int PLAY_CACHED_TRACK_GROUP = 15;
    private static final int PAUSE_TRACK_GROUP = 16;
    private static final int STOP_TRACK_GROUP = 17;
    private static final int RESET_TRACK_GROUP = 18;
    private static final int DELETE_CACHED_TRACK_GROUP = 19;

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app443083.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev378700.app443083.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives AudioService broadcasts while the activity is started. Every event is dropped
     * unless the service is playing the same playlist this screen shows, so playback of another
     * list does not move this seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The state extra holds a PlaybackState constant name; Enum.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing.
            if ("com.mivorio.dev378700.app443083.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app443083.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading: the title is refreshed from the service, the pause
                    // button replaces play, any blinking ends, and the seek bar and current time
                    // go back to zero before position broadcasts arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused, the current-time text blinks through blinker; each other state
                    // calls stopBlinking, which leaves the text visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;
                    // On stop the title is blanked unless it already shows the no_track string, so
                    // that message survives a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are drawn from the playback state, so the adapter is told to redraw after
                // every state change, whatever the branch above.
                final BaseAdapter ba = (BaseAdapter) getListAdapter();
                if (ba != null) {
                    ba.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app443083.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int newPosition = intent.getIntExtra("com.mivorio.dev378700.app443083.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev378700.app443083.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev378700.app443083.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * current track, returning true when any entry changed so onPostExecute can redraw the list.
     * doInBackground reads the outer playlist, audioService and audioCacheService fields from a
     * worker thread, and onStop cancels the task.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio56325 activity = Audio56325.this;

        @Override
        protected final Boolean doInBackground(final Object[] params) {
            boolean playlistChanged = false;
            if ( playlist != null  &&  audioCacheService != null ) {
                // Both preferences are read once per run, so a change made during the pass applies
                // from the next run.
                final boolean isCachingEnabled = CachePreferences.isCachingEnabled();
                final boolean isAutoPreloadEnabled = CachePreferences.isAutoDownload();
                if ( audioService != null ) {
                    // A playlist is loaded and the audio service is running
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentTrack = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = playlist.size();
                    for( int i = 0; i < trackCount; ++i ) {
                        // Cancellation is checked before each track; a cancelled pass returns what
                        // it has found so far, and onPostExecute ignores it.
                        if ( isCancelled() ) {
                            return new Boolean(playlistChanged);
                        }
                        final AudioItem ai = playlist.getItem(i);
                        if ( ai == null ) {
                            continue;
                        }
                        final String url = ai.getUrl();
                        final boolean currentlyPlaying = ai.isSameTrack(currentTrack);
                        if ( audioCacheService.contains(url) ) {
                            final CacheItem cacheItemAtPosition = audioCacheService.getCacheItem(url);
                            // A complete entry is marked incomplete when caching is off, the URL
                            // is null or empty, or no file exists at the cache path, so the list
                            // stops presenting it as cached.
                            if ( cacheItemAtPosition.isComplete() ) {
                                // check if the file still exists
                                if ( !isCachingEnabled ||  audioCacheService == null  ||  url == null || url.length() <= 0  ||  ! new File(audioCacheService.getPath(url)).exists() ) {
                                    // File is not in cache
                                    audioCacheService.setCompleted(url, false);
                                    playlistChanged = true;
                                }
                            }
                            final CacheItem.Status cacheItemAtPositionStatus = cacheItemAtPosition.getStatus();
                            // With auto download on, an entry still QUEUED starts downloading, but
                            // only for downloadable items that are not live streams.
                            if ( isAutoPreloadEnabled &&  cacheItemAtPositionStatus == CacheItem.Status.QUEUED ) {
                                if ( ai.isDownloadable()  &&  ! ai.getType().isLiveStream() ) {
                                    audioCacheService.download(ai.getUrl(), false, false);
                                }
                            } else if ( cacheItemAtPositionStatus == CacheItem.Status.PLAYING  ||
                                    cacheItemAtPositionStatus == CacheItem.Status.STREAMING ) {
                                if ( ! ( playingThisPlaylist && currentlyPlaying ) ) {
                                    audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }
                        // For the track the service is on, the cache status is set from the
                        // service: STREAMING or PLAYING while playing, PAUSED while paused, and
                        // left as it is in any other state.
                        if ( playingThisPlaylist  &&  currentlyPlaying ) {
                            // Make sure the cache item's state reflects the state of the audio service
                            if ( audioService.isPlaying() ) {
                                if ( audioService.isStreaming() ) {
                                    audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    playlistChanged = true;
                                } else {
                                    audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    playlistChanged = true;
                                }
                            } else if ( audioService.isPaused() ) {
                                audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // A playlist is loaded but the audio service is not running
                    final int trackCount = playlist.size();
                    for( int i = 0; i < trackCount; ++i ) {
                        if ( isCancelled() ) {
                            return new Boolean(playlistChanged);
                        }
                        final AudioItem ai = playlist.getItem(i);
                        if ( ai == null ) {
                            continue;
                        }
                        final String url = ai.getUrl();
                        if ( audioCacheService.contains(url) ) {
                            final CacheItem cacheItemAtPosition = audioCacheService.getCacheItem(url);
                            if ( cacheItemAtPosition.isComplete() ) {
                                if ( !isCachingEnabled ||  audioCacheService == null  ||  url == null || url.length() <= 0  ||  ! new File(audioCacheService.getPath(url)).exists() ) {
                                    // File is not in cache
                                    audioCacheService.setCompleted(url, false);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if ( playlist != null ) {
                    AudioCacheService cacheService = audioCacheService;
                }
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // The list is redrawn only when the pass was not cancelled and reported a change.
            if ( ! isCancelled() ) {
                if ( result.booleanValue() ) {
                    final BaseAdapter ba = (BaseAdapter) activity.getListAdapter();
                    if ( ba != null ) {
                        ba.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Audio56325 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests sent by loadPlaylistFile,
     * expandPlaylist and savePlaylistFile. The new playlist is read from the manager's static
     * slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the list shown until now; a service with no playlist counts as playing
                // this one.
                final boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read from preferences before the swap and reapplied to the
                // new playlist, so a loaded file does not override the user's shuffle and repeat
                // choices.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getShuffleMode();
                final Playlist newPlaylist = Audio56325_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(playlistMode);
                    // syncServicePlaylist runs first to carry the service's current track and
                    // state over into the new list; when this list was the one playing, the
                    // service is then given it again and synced.
                    syncServicePlaylist(playlist);
                    refreshListView(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager, which also places
                    // it in the manager's static slot.
                    savePlaylistFile();
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.syncState();
                    }
                    updateSeekBar();
                    // If this list is the one paused in the service, the blinking time is
                    // restarted, since the swap above does not send a state broadcast.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }
            } else if ("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays
                // through an EXPAND request, whose result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without saving here, because expandPlaylist
                // asks the manager to save after expanding; the refresh spinner is hidden even
                // when no playlist came back.
                final boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getShuffleMode();
                final Playlist newPlaylist = Audio56325_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(playlistMode);
                    syncServicePlaylist(playlist);
                    refreshListView(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.syncState();
                    }
                }
                hideRefreshIndicator();
            } else if ("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus constant name; only ERROR_EXPANDING has an
                // effect, hiding the refresh spinner that expandPlaylist showed.
                final String status = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Fields shown by the track info dialog. The loader listener fills them, onPrepareDialog reads
     * them, and they round-trip through the saved instance state so a dialog restored after
     * rotation still has its text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState only
     * while the dialog is showing, and reapplied by a posted scrollTo once the description is set.
     */
    int trackInfoScrollY;

    /**
     * -1 means not yet resolved; onCreate resolves it through ActionBarUtil only while it is still
     * -1.
     */
    int themeId = -1;

    private static ActionBarUtil.LogoResolver logoResolver = new ActionBarUtil.LogoResolver();

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView albumArtView;

    /**
     * Set only when refreshNeeded is true in onCreateOptionsMenu, else null; showRefreshIndicator
     * defers to progressPending while it is null.
     */
    private MenuItem refreshMenuItem;

    private static boolean sFirstRun = true;

    /**
     * Set in onServiceConnected and cleared in onDestroy; callers check it for null because it is
     * null until the first bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private CacheServiceConnector cacheSession;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle, restored in onCreate, and
     * compared against no_track by the receiver.
     */
    private String statusText;
    /**
     * Item whose details are being fetched; non-null while the spinner dialog belongs on screen.
     * It is saved in the bundle so a recreated activity shows the spinner again, and
     * onPrepareDialog then restarts the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Loader now running; cancelled by the spinner's cancel listener and by onDestroy, and cleared
     * in the listener's finally block.
     */
    TrackInfoLoader trackInfoTask;
    private Toast statusToast = null;
    /**
     * serviceBinding covers the time between bindService and onServiceConnected, so onStart does
     * not bind twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private boolean playlistExpandable;
    private View trackInfoView;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * True only for a fresh create without a bundle. The first time both playlist and service
     * exist, track 0 starts if the service is stopped, or paused on another list, and the flag is
     * cleared; refreshListView and onServiceConnected both check it, so whichever runs last does
     * the start.
     */
    private boolean needsInitialSync;

    private boolean blinkVisible = false;

    /**
     * Added to adapter positions to turn list rows into playlist indices in the click and
     * context-menu handlers.
     */
    private int listOffset;

    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * ListView state captured in onSaveInstanceState and onRestoreInstanceState, applied once in
     * onResume and then dropped, so it is not reapplied on later resumes.
     */
    private Parcelable listState;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;

    /**
     * Created during field initialisation on the UI thread; loader callbacks post their toasts and
     * dialogs through it.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The service connections and runnables are created first, since a later step in this
        // start can bind the service or post seekBarUpdater and both need them to exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        createServiceConnections();
        createRunnables();
        Bundle bo = savedInstanceState;
        boolean showingDialog = false;

        // The controls are inflated from a ViewStub; if inflation returns null the stub is hidden
        // and the control lookups below find nothing.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if ( controlsStub != null ) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place.
            controlsStub.setInflatedId(View.NO_ID);
            View musicControls = controlsStub.inflate();
            if (musicControls == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) musicControls.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // keep the default text color
                    }
                }
            }
        }
        // Each control is looked up only when the field is still null; every click goes to
        // onClick, which switches on the view id.
        if ( this.playButton == null ) {
            this.playButton = ((ImageButton)this.findViewById(R.id.play));
        }
        if ( this.playButton != null ) {
            this.playButton.setOnClickListener(this);
        }
        if ( this.pauseButton == null ) {
            this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
        }
        if ( this.pauseButton != null ) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton b = ((ImageButton)this.findViewById(R.id.prev));
        if ( b != null ) {
            b.setOnClickListener(this);
        }
        b = ((ImageButton)this.findViewById(R.id.next));
        if ( b != null ) {
            b.setOnClickListener(this);
        }
        View indicator = this.findViewById(R.id.indicator_shuffle_box);
        if ( indicator != null ) {
            indicator.setOnClickListener(this);
        }
        indicator = this.findViewById(R.id.indicator_repeat_box);
        if ( indicator != null ) {
            indicator.setOnClickListener(this);
        }
        if ( themeId == -1 ) {
            themeId = ActionBarUtil.getThemeId(this);
        }
        ActionBar ab = getSupportActionBar();
        if ( ab != null ) {
            ActionBarUtil.setLogo(ab, false, logoResolver.getLogo(this, "list"));
            ActionBarUtil.applyTheme(this, ab, themeId);
        }
        ListView lv = this.getListView();
        this.registerForContextMenu(lv);
        View v = findViewById(R.id.background_frosting);
        if ( v != null ) {
            v.setBackgroundColor(0x7f333333);
        }
        // A restored bundle says whether the info dialog or the spinner was up; showingDialog then
        // makes the playlist load below accept a file of any age.
        if ( bo != null ) {
            showingDialog = this.showingTrackInfo = bo.getBoolean("ShowingTrackInfo");
            gettingTrackInfoItem = bo.getParcelable("GettingTrackInfo");
            if ( gettingTrackInfoItem != null ) {
                showingDialog = true;
            }
            this.trackInfoTitle = bo.getString("TrackInfoTitle");
            this.trackInfoAlbum = bo.getString("TrackInfoAlbum");
            this.trackInfoArtist = bo.getString("TrackInfoArtist");
            this.trackInfoYear = bo.getString("TrackInfoYear");
            this.trackInfoShoutcast = bo.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bo.getString("TrackInfoDescription");
            this.trackInfoScrollY = bo.getInt("TrackInfoScrollY", 0);
            this.statusText = bo.getString("StatusText");
            if ( this.statusText != null ) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bo.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bo.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bo.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start may auto-play the first track; a restored activity keeps what the
        // service is doing.
        this.needsInitialSync = bo == null;
        // When the manager is already busy, no second request is sent; its pending broadcast
        // delivers the playlist once the receiver is registered in onStart.
        if ( !Audio56325_PlaylistManager.isLoadingOrExpanding(this) ) {    // skip if the manager is already loading or expanding it
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56325_track_types, R.array.Audio56325_track_files);
            if ( playlistExpandable ) {
                // Start loading playlist from file
                refreshNeeded = true;
                // The max age is 0 when a dialog was restored, otherwise 24
                // hours. The manager receives it as MAX_AGE_MILLISECS.
                long maxAge = (showingDialog || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by
                // PlaylistManagerReceiver.
                this.loadPlaylistFile(maxAge);
            } else {
                // Build the playlist from resources
                playlist = new Playlist.PlaylistExpander(this)
                        .setName("Audio56325/playlist_443083_378700_56325")
                        .addTracks(this, R.array.Audio56325_track_files, R.array.Audio56325_track_titles, R.array.Audio56325_track_descriptions, R.array.Audio56325_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                // Non-expandable playlists are ready at once, so the list is filled now instead of
                // on a broadcast.
                refreshListView(lv);
            }
        } else {
            // A restored activity keeps the flags read from its bundle; a fresh one computes them,
            // and refreshNeeded then decides whether the refresh menu item appears.
            if ( bo == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56325_track_types, R.array.Audio56325_track_files);
                refreshNeeded = playlistExpandable;
            }
            // showRefreshIndicator only records progressPending at this point, because the menu
            // and its refresh item do not exist yet.
            if ( Audio56325_PlaylistManager.isExpanding(this) ) {
                showRefreshIndicator();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleTracker.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        ActivityAnalytics.onCreate(this);

        // The display rotation at creation is kept in displayRotation, which is -1 until then.
        final WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleTracker.onStart(this);
        ActionBarUtil.applyTheme(this.getSupportActionBar(), themeId);
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if ( !this.serviceBound ) {
            if ( !this.serviceBinding ) {
                this.serviceBinding = true;
                Intent serviceIntent = new Intent("com.mivorio.dev378700.app443083.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev378700.app443083.extra.PLAYER_TYPE", 0);
                this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created and registered only while its field is null, matching onStop,
        // which unregisters and nulls it; registering twice would deliver events twice.
        if ( this.audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app443083.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app443083.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app443083.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app443083.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app443083.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if ( this.audioServiceReceiver != null ) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if ( this.setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app443083.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app443083.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if ( this.setRingtoneReceiver != null ) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if ( this.playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( this.playlistManagerReceiver != null ) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Before onServiceConnected runs, audioService may still be null, which leaves the seek
        // bar disabled until the connection callback calls this again.
        this.updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ActivityLifecycleTracker.onRestart();
        if ( this.playlistExpandable ) {
            PlaylistStatus status = Audio56325_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                this.expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                this.loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // List state taken from the bundle is applied here, after the adapter exists, and then
        // cleared so it applies once.
        if ( this.listState != null ) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityLifecycleTracker.onResume(this);
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        ActivityLifecycleTracker.onPause(this);
        super.onPause();
        this.savePlayerState();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        if ( this.playlistExpandable ) {
            // Save the playlist if it loads dynamically
            if ( !Audio56325_PlaylistManager.isSavingOrExpanding(this) ) {
                this.savePlaylistFile();
            }
        }
        if ( this.cacheSyncTask != null ) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if ( this.serviceBound  ||  this.serviceBinding ) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if ( this.audioServiceReceiver != null ) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if ( this.setRingtoneReceiver != null ) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if ( this.playlistManagerReceiver != null ) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these cached views makes setTrackTitle and updateSeekBar look them up again; a
        // null trackTitleView also makes updateSeekBar reload the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshIndicator();
        ActivityLifecycleTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleTracker.onDestroy(this);
        super.onDestroy();
        // A running loader is cancelled and the item cleared so no callback reopens dialogs after
        // destruction; album art drawables are released with the view.
        if ( this.trackInfoTask != null ) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        if ( this.albumArtView != null ) {
            this.albumArtView.setImageDrawable(null);
            this.albumArtView.setBackgroundDrawable(null);
            this.albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set on the way out for a configuration change; onPause sets it back to false.
        this.retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle out ) {
        super.onSaveInstanceState(out);
        this.listState = this.getListView().onSaveInstanceState();
        out.putParcelable("listState", this.listState);
        if ( this.gettingTrackInfoItem != null ) {
            out.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        out.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is absent and onCreate reads 0.
        if ( this.showingTrackInfo  &&  this.trackInfoView != null ) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if ( sv != null ) {
                this.trackInfoScrollY = sv.getScrollY();
                out.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", this.trackInfoTitle);
        out.putString("TrackInfoAlbum", this.trackInfoAlbum);
        out.putString("TrackInfoArtist", this.trackInfoArtist);
        out.putString("TrackInfoYear", this.trackInfoYear);
        out.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        out.putString("TrackInfoDescription", this.trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", this.progressPending);
        out.putBoolean("NeedRefreshAction", this.refreshNeeded);
        out.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        out.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onStart and before onResume, which applies the list state kept here.
        super.onRestoreInstanceState(savedInstanceState);
        this.listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Load playlist dynamically and write to storage
     */
    private void expandPlaylist() {
        // Starts a manager EXPAND request: an empty playlist carrying the name, modes and owner is
        // placed in the manager's static slot, then the intent passes the resource ids of the four
        // track arrays, the file name and a request to save afterwards. The slot must be set
        // before startService, since the manager reads the playlist from it.
        Intent serviceIntent = new Intent("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio56325_PlaylistManager.class);
        Playlist expContext = new Playlist.PlaylistExpander(this)
                .setName("Audio56325/playlist_443083_378700_56325")
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setShuffleMode(this.getShuffleMode())
                .setRepeatMode(this.getRepeatMode())
                .setOwner(this.getClass().getName())
                .build();
        // If the builder gives no playlist, the user is told and the list is refilled from the
        // current playlist.
        if ( expContext != null ) {
            // put the expander input info in the manager object
            Audio56325_PlaylistManager.setCurrentPlaylist(expContext);
            serviceIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56325_track_files);
            serviceIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56325_track_titles);
            serviceIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56325_track_descriptions);
            serviceIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56325_track_types);
            serviceIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", "Audio56325_playlist.json");
            serviceIntent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(serviceIntent);
            this.showRefreshIndicator();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshListView(this.getListView());
        }
    }

    /**
     * Update the list with the contents of the playlist
     *
     * @param lv the list view
     */
    private void refreshListView( ListView lv ) {
        // The first call creates the adapter; later calls give the existing adapter the new
        // playlist. The scroll position written by savePlayerState is then restored; for example
        // listIndex 5 and listTop -30 put row 5 thirty pixels above the top edge.
        if ( lv != null ) {
            if ( this.getListAdapter() == null ) {
                this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio56325));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if ( sp != null ) {
                int idx = sp.getInt("listIndex", 0);
                int top = sp.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(idx, top);
            }
            // First-time auto-play: with the service stopped, or paused on a different list, track
            // 0 of this playlist starts, and the flag is cleared so later refreshes do not restart
            // playback.
            if ( this.needsInitialSync  &&  this.playlist != null  &&  this.audioService != null ) {
                boolean noTrackSelected = ! this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ( this.audioService.isStopped()  ||  (this.audioService.isPaused() && noTrackSelected) ) {
                    this.playTrackAt(0);
                }
                this.needsInitialSync = false;
            }
        }
    }

    private void playTrackAt( int position ) {
        // The chosen index is stored in the playlist before the service receives it, so the
        // service and the list agree on the current track. The item is taken from the adapter only
        // as a check that the position holds a track.
        if ( this.playlist != null ) {
            this.playlist.setCurrentIndex(position);
        }
        final AudioItem item = (AudioItem)this.getListAdapter().getItem(position);
        if ( item != null  &&  this.audioService != null ) {
            // The service is handed this playlist and synced, auto-resume is turned off, and then
            // the play action carries TRACK_INDEX. If the service is not bound yet, the same
            // intent is also used to bind it; if it is bound, the seek bar is refreshed at once.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.syncState();
            this.audioService.setAutoResume(false);
            Intent stateIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            stateIntent.putExtra("com.mivorio.dev378700.app443083.extra.TRACK_INDEX", position);
            this.startService(stateIntent);
            // Forces the next title update to look the view up again.
            this.trackTitleView = null;
            if ( !this.serviceBound ) {
                this.serviceBinding = true;
                this.bindService(stateIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    @Override
    protected void onListItemClick( ListView l, View v, int position, long id ) {
        // A row position plus listOffset gives the playlist index; negative results are ignored.
        final int index = this.listOffset + position;
        if ( index >= 0 ) {
            this.playTrackAt(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Set the repeat mode.
     * Call from UI thread only

     * @param mode The mode is one of OFF, ONE_TRACK, ALL_TRACKS
     * @param msg  Show the msg in a toast if not empty
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String msg ) {
        // The mode is applied to the service and to the local playlist, shown by the indicator and
        // stored as its enum name; commit writes synchronously, so getRepeatMode sees it right
        // away. A toast is shown only for a non-empty msg; the menu path passes null.
        if ( this.audioService != null ) {
            this.audioService.setRepeatMode(mode);
        }
        if ( this.playlist != null ) {
            this.playlist.setRepeatMode(mode);
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", Context.MODE_PRIVATE);
        if ( sp != null ) {
            SharedPreferences.Editor e = sp.edit();
            if ( e != null ) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if ( msg != null ) {
            if ( msg.length() > 0 ) {
                this.showToast(msg);
            }
        }
    }

    /**
     * Set the shuffle mode.
     * Call from UI thread only
     *
     * @param mode The mode is one of SHUFFLE or SEQUENTIAL
     * @param msg  Show the msg in a toast if not empty
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String msg ) {
        // SHUFFLE reshuffles the local playlist. The service's playlist is set to the same mode,
        // and shuffled only when sharesShuffleOrder says it does not already share this list's
        // order; with no local playlist it is always shuffled.
        if ( this.playlist != null ) {
            this.playlist.setShuffleMode(mode);
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist p = this.audioService != null ? this.audioService.getPlaylist() : null;
        if ( p != null ) {
            p.setShuffleMode(mode);
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ( this.playlist != null ? !p.sharesShuffleOrder(this.playlist) : true ) {
                    p.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        // The mode is stored under PLAYLIST_MODE as its enum name in the same preferences file as
        // the repeat mode.
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", Context.MODE_PRIVATE);
        if ( sp != null ) {
            SharedPreferences.Editor e = sp.edit();
            if ( e != null ) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if ( msg != null ) {
            if ( msg.length() > 0 ) {
                this.showToast(msg);
            }
        }
    }

    /**
     * Get the current repeat mode of the playlist

     * @return One of OFF, ONE_TRACK, ALL_TRACKS
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Preferences come first, defaulting to OFF when nothing is stored; for example a stored
        // "ONE_TRACK" gives ONE_TRACK. valueOf throws for a stored name that is no longer a
        // constant, and since it never returns null, the fallbacks below run only when the
        // preferences object is null.
        Playlist.RepeatMode rm = null;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", Context.MODE_PRIVATE);
        if ( sp != null ) {
            rm = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if ( rm == null ) {
            if ( this.playlist != null ) {
                rm = this.playlist.getRepeatMode();
            } else if ( this.audioService != null ) {
                rm = this.audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffmode = null;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", Context.MODE_PRIVATE);
        if ( sp != null ) {
            shuffmode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if ( shuffmode == null ) {
            if ( this.playlist != null ) {
                shuffmode = this.playlist.getShuffleMode();
            } else if ( this.audioService != null ) {
                shuffmode = this.audioService.getShuffleMode();
            } else {
                shuffmode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffmode;
    }

    private void savePlayerState() {
        // The first visible row and its top offset in pixels are saved for refreshListView; with
        // no child views the offset is 0. The playlist's state name and current index are saved
        // alongside.
        int index = this.getListView().getFirstVisiblePosition();
        View v = this.getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
        if ( sp != null ) {
            SharedPreferences.Editor spe = sp.edit();
            if ( spe != null ) {
                spe.putInt("listIndex", index);
                spe.putInt("listTop", top);
                if ( this.playlist != null ) {
                    spe.putString("playerState", this.playlist.getState().name());
                    spe.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                spe.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inf = this.getSupportMenuInflater();
        inf.inflate(R.menu.audio_list_options_menu, menu);
        if ( this.shareActionEnabled ) {
            MenuItem mi = menu.findItem(R.id.share);
            if ( mi != null ) {
                ShareActionProvider ap = (ShareActionProvider)mi.getActionProvider();
                if ( ap != null ) {
                    ap.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = this.createShareIntent();
                    ap.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inf.inflate(R.menu.default_options_menu, menu);
        if ( this.refreshNeeded ) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if ( this.progressPending ) {
                this.showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Each time the menu opens, the radio item matching the stored mode is checked, so the
        // menu follows changes made through the on-screen indicators.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if ( mi != null ) {
            SubMenu sm = mi.getSubMenu();
            if ( sm != null ) {
                mi = sm.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ( mi != null ) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if ( mi != null ) {
            SubMenu sm = mi.getSubMenu();
            if ( sm != null ) {
                int resid;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch( repeatMode ) {
                    case OFF:
                        resid = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resid = R.id.repeat_mode_all;
                        break;
                    default:
                        resid = R.id.repeat_mode_off;
                        break;
                }
                mi = sm.findItem(resid);
                if ( mi != null ) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Items left unhandled fall through to ActionBarUtil.handleOptionsItem and then to super.
        // The repeat items count as handled only when a playlist exists.
        boolean handled = false;
        switch ( item.getItemId() ) {
            case R.id.stop:
                if ( this.audioService != null ) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list can return to it after the
                // expanded playlist replaces the adapter contents.
                this.savePlayerState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent shareIntent = this.createShareIntent();
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for shuffle items, so they also reach
                // ActionBarUtil.handleOptionsItem and super.
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if ( this.playlist != null ) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( this.playlist != null ) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( this.playlist != null ) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if ( this.playlist != null ) {
                    AudioService s = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled  ||  ActionBarUtil.handleOptionsItem(Audio56325.this, item)  ||  (super.onOptionsItemSelected(item));
    }

    /**
     * Determine if the list is playing in the audio service
     *
     * @return true if the audio service exists and is playing the same playlist loaded in this activity
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null)  &&  (this.playlist != null)  &&  (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final int index = info.position + this.listOffset;
        AudioItem item = null;
        if ( this.playlist != null ) {
            if ( this.playlist.isValidIndex(index) ) {
                item = this.playlist.getItem(index);
                if ( item != null ) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(Audio56325.TRACK_INFO_GROUP, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ( this.ringtoneMenuEnabled ) {
                    if ( this.isPhoneCapable() ) {
                        menu.add(Audio56325.SET_AS_RINGTONE_GROUP, info.position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if ( this.notificationMenuEnabled ) {
                    menu.add(Audio56325.SET_AS_NOTIFICATION_GROUP, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if ( this.alarmMenuEnabled ) {
                    menu.add(Audio56325.SET_AS_ALARM_GROUP, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if ( this.shareMenuEnabled ) {
                    menu.add(Audio56325.SHARE_GROUP, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected( android.view.MenuItem item ) {
        // An item id of -1 has no row behind it and goes to super; so do unknown groups.
        boolean handled = true;
        if ( item.getItemId() != -1 ) {
            final int index = this.listOffset + item.getItemId();
            switch ( item.getGroupId() ) {
                case TRACK_INFO_GROUP:
                    // The item is stored and the spinner shown; onPrepareDialog for that spinner
                    // starts the fetch for the stored item.
                    AudioItem selectedItem = null;
                    if ( this.playlist != null ) {
                        // Get the selected AudioItem
                        selectedItem = this.playlist.getItem(index);
                        if ( selectedItem != null ) {
                            selectedItem.getType().isLiveStream();
                            this.gettingTrackInfoItem = selectedItem;
                            this.showDialog(Audio56325.DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case SET_AS_RINGTONE_GROUP:
                    if ( this.ringtoneMenuEnabled ) {
                        this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case SET_AS_NOTIFICATION_GROUP:
                    if ( this.notificationMenuEnabled ) {
                        this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case SET_AS_ALARM_GROUP:
                    if ( this.alarmMenuEnabled ) {
                        this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case SHARE_GROUP:
                    // Shares one track as plain text; when describeItem gives an empty string, the
                    // app-name message is sent instead.
                    if ( this.shareMenuEnabled ) {
                        Intent intent = null;
                        if ( this.playlist != null ) {
                            AudioItem ai = this.playlist.getItem(index);
                            if ( ai != null ) {
                                String desc = this.describeItem(ai);
                                if ( desc.length() == 0 ) {
                                    desc = this.getString(R.string.listening_to, ActionBarUtil.getAppName(Audio56325.this, this.themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if ( intent != null ) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP:
                    if ( (this.playlist != null) && (this.audioCacheService != null) ) {
                        AudioItem ai = this.playlist.getItem(index);
                        if ( ai != null ) {
                            this.audioCacheService.cancelDownload(ai.getUrl());
                        }
                    }
                    break;
                case PLAY_TRACK_GROUP:
                    this.playTrackAt(index);
                    break;
                case PLAY_CACHED_TRACK_GROUP:
                    this.playTrackAt(index);
                    break;
                case DOWNLOAD_AND_PLAY_TRACK_GROUP:
                // Both download entries share this code, and autoPlay is true only for
                // DOWNLOAD_AND_PLAY. Without a bound cache service, a DOWNLOAD intent with the URL
                // and autoPlay flag goes to AudioCacheService instead.
                case DOWNLOAD_TRACK_GROUP:
                    if ( this.playlist != null ) {
                        AudioItem ai = this.playlist.getItem(index);
                        if ( ai != null  &&  ai.isDownloadable()  &&  !ai.getType().isLiveStream() ) {
                            final boolean autoPlay = item.getGroupId() == Audio56325.DOWNLOAD_AND_PLAY_TRACK_GROUP;
                            if ( this.audioCacheService != null ) {
                                this.audioCacheService.download(ai.getUrl(), false, autoPlay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev378700.app443083.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", ai.getUrl());
                                intent.putExtra("com.mivorio.dev378700.app443083.extra.AUTOPLAY", autoPlay);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case PAUSE_TRACK_GROUP:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds.
                    if ( this.audioService != null ) {
                        boolean availableAndCurrent = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if ( availableAndCurrent  &&  this.playlist.isCurrentIndex(index) ) {
                            this.audioService.syncState();
                            this.audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    break;
                case STOP_TRACK_GROUP:
                    if ( this.audioService != null ) {
                        boolean availableAndCurrent = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if ( availableAndCurrent  &&  this.playlist.isCurrentIndex(index) ) {
                            this.audioService.syncState();
                            this.audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    break;
                case RESET_TRACK_GROUP:
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset; for any other row only the cached progress is reset, which needs the
                    // cache service. The list is redrawn only when something was reset.
                    if ( this.audioService != null  &&  this.playlist != null ) {
                        boolean availableAndCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if ( availableAndCurrent  &&  this.playlist.isCurrentIndex(index) ) {
                            this.audioService.syncState();
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if ( this.audioCacheService != null ) {
                                this.audioCacheService.setProgress(this.playlist.getUrlAt(index), 0);
                            }
                            availableAndCurrent = true;
                        } else {
                            if ( this.audioCacheService != null ) {
                                this.audioCacheService.setProgress(this.playlist.getUrlAt(index), 0);
                                availableAndCurrent = true;
                            } else {
                                availableAndCurrent = false;
                            }
                        }
                        if ( availableAndCurrent ) {
                            final BaseAdapter ba = (BaseAdapter) this.getListAdapter();
                            if ( ba != null ) {
                                ba.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_CACHED_TRACK_GROUP:
                    // Deletes the cached copy through the bound cache service, or through a DELETE
                    // intent when none is bound.
                    if ( this.playlist != null ) {
                        AudioItem ai = this.playlist.getItem(index);
                        if ( ai != null ) {
                            if ( this.audioCacheService != null ) {
                                this.audioCacheService.deleteItem(ai.getUrl());
                            } else {
                                Intent intent = new Intent("com.mivorio.dev378700.app443083.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", ai.getUrl());
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog d = null;
        switch ( id ) {
            case Audio56325.DIALOG_TERMS_PRIVACY:
                d = DialogFactory.createDialog(this);
                break;
            case Audio56325.DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {
                                Audio56325.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel( DialogInterface dialog ) {
                                Audio56325.this.showingTrackInfo = false;
                            }
                        });
                d = builder.create();
                break;
            case Audio56325.DIALOG_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner cancels the running loader and removes the dialog, so the
                // next showDialog creates it afresh; with no loader running, the cancel only
                // dismisses it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel( DialogInterface dialog ) {
                        if ( Audio56325.this.trackInfoTask != null ) {
                            Audio56325.this.trackInfoTask.cancel(true);
                            Audio56325.this.trackInfoTask = null;
                            Audio56325.this.gettingTrackInfoItem = null;
                            Audio56325.this.removeDialog(Audio56325.DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                d = pd;
                break;
            default:
                d = super.onCreateDialog( id );
                break;
        }
        return d;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        // Runs on every showDialog, including dialogs the framework re-shows after recreation,
        // which is how a restored spinner restarts its fetch.
        super.onPrepareDialog( id, dialog );
        if ( id == Audio56325.DIALOG_TRACK_INFO ) {
            if ( this.showingTrackInfo  &&  this.trackInfoView != null ) {
                View heading;
                View line;
                TextView text;

                // An empty or missing title shows track_has_no_title instead.
                TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if ( tv != null ) {
                    if ( this.trackInfoTitle != null  &&  this.trackInfoTitle.length() > 0 ) {
                        tv.setText(this.trackInfoTitle);
                    } else {
                        tv.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field follows one pattern: heading, divider and text are shown
                // when the value is non-empty and set to GONE otherwise. Album, year, the next
                // field and description repeat it.
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ( (this.trackInfoArtist != null)  &&  (this.trackInfoArtist.length() > 0) ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( text != null ) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( text != null ) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ( (this.trackInfoAlbum != null)  &&  (this.trackInfoAlbum.length() > 0) ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( text != null ) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( text != null ) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ( (this.trackInfoYear != null)  &&  (this.trackInfoYear.length() > 0) ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( text != null ) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( text != null ) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ( (this.trackInfoShoutcast != null)  &&  (this.trackInfoShoutcast.length() > 0) ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( text != null ) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( text != null ) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ( (this.trackInfoDescription != null)  &&  (this.trackInfoDescription.length() > 0) ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( text != null ) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The ScrollView has no content height until layout, so the saved offset
                        // is applied in a posted runnable that runs after layout.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio56325.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( text != null ) {
                        text.setVisibility(View.GONE);
                    }
                }

            }
        } else if ( id == Audio56325.DIALOG_GET_TRACK_INFO ) {
            // Picks a loader for the stored item: MetadataFetcher with the URL for live streams,
            // AssetTrackInfoLoader with a file descriptor for assets, LocalTrackInfoLoader with
            // the URL for anything else.
            final AudioItem ai = this.gettingTrackInfoItem;
            if ( ai != null ) {
                if ( ai.getType().isLiveStream() ) {
                    this.gettingTrackInfoItem = ai;
                    // The listener removes the spinner; on a null result it posts an error toast,
                    // otherwise it stores the fields, marks the dialog as showing and posts
                    // showDialog. The finally block clears the task and item either way, so a
                    // later save does not record a fetch still in progress.
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onTrackInfo( TrackInfo ti ) {
                            try {
                                removeDialog(Audio56325.DIALOG_GET_TRACK_INFO);
                                if ( ti == null ) {
                                    if ( handler != null ) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(Audio56325.this, Audio56325.this.getString(R.string.unable_to_get_track_info, ai.getUrl()), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } else {
                                    showingTrackInfo = true;
                                    trackInfoTitle = ti.getTitle();
                                    trackInfoAlbum = ti.getAlbum();
                                    trackInfoArtist = ti.getArtist();
                                    trackInfoYear = ti.getYear();
                                    trackInfoShoutcast = ti.getShoutcast();
                                    trackInfoDescription = ti.getDescription();
                                    if ( handler != null ) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                showDialog(Audio56325.DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            } finally {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                            }
                        }
                    };
                    // The loader is stored before execute so the spinner's cancel listener and
                    // onDestroy can cancel it.
                    MetadataFetcher fetcher = new MetadataFetcher(listener);
                    trackInfoTask = fetcher;
                    fetcher.execute( new String[] {ai.getUrl()} );
                } else {
                    this.gettingTrackInfoItem = ai;
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onTrackInfo( TrackInfo ti ) {
                            try {
                                removeDialog(Audio56325.DIALOG_GET_TRACK_INFO);
                                if ( ti == null ) {
                                    if ( handler != null ) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(Audio56325.this, Audio56325.this.getString(R.string.unable_to_get_track_info, ai.getUrl()), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } else {
                                    showingTrackInfo = true;
                                    trackInfoTitle = ti.getTitle();
                                    trackInfoAlbum = ti.getAlbum();
                                    trackInfoArtist = ti.getArtist();
                                    trackInfoYear = ti.getYear();
                                    trackInfoShoutcast = ti.getShoutcast();
                                    trackInfoDescription = ti.getDescription();
                                    if ( handler != null ) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                showDialog(Audio56325.DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            } finally {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                            }
                        }
                    };
                    if (ai.isAsset()) {
                        AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
                        trackInfoTask = loader;
                        try {
                            String fullPath = ai.getUrl();
                            // A dialog restored before the playlist has loaded has no folder.
                            String assetFolder = ( playlist != null ) ? playlist.getFolder() : null;
                            // A non-empty folder is prefixed to the asset path; for example folder
                            // "audio" and URL "a.mp3" open "audio/a.mp3".
                            if ( ( assetFolder != null )  &&  ! "".equals(assetFolder) ) {
                                fullPath = assetFolder + "/" + fullPath;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(fullPath);
                            loader.execute(new AssetFileDescriptor[] {afd});
                        } catch( IOException ioe ) {
                            // When the asset cannot be opened, the task and item are cleared and a
                            // toast is posted, after the spinner is removed.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if ( this.handler != null ) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        Audio56325.this.removeDialog(Audio56325.DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Audio56325.this, Audio56325.this.getString(R.string.unable_to_get_track_info, ai.getUrl()), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoLoader loader = new LocalTrackInfoLoader(listener);
                        trackInfoTask = loader;
                        loader.execute( new String[] {ai.getUrl()} );
                    }
                }
            } else {
                // With no stored item there is nothing to fetch, so the spinner is removed in a
                // posted runnable.
                if ( handler != null ) {
                    handler.post(new Runnable() {
                        public void run() {
                            Audio56325.this.removeDialog(Audio56325.DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Check if current device can make phone calls
     *
     * @return true if the current device is a phone and false if it's a wifi tablet or other
     *         non-phone device
     */
    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable; otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        boolean phoneCapable = false;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        phoneCapable = tm == null  ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneCapable;
    }

    private void setAsRingtone( int position, int type ) {
        // Requires mounted external storage and a valid playlist index. Live streams are refused,
        // and so is TYPE_RINGTONE on a device that is not phone-capable; any other request goes to
        // SetRingtoneService with the item, the playlist folder and the type.
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if ( this.playlist != null ) {
                AudioItem item = null;
                if ( this.playlist.isValidIndex(position) ) {
                    item = this.playlist.getItem(position);
                }
                if ( item == null ) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if ( item.getType().isLiveStream() ) {
                        String ringtoneTypeName = this.getRingtoneTypeLabel(type);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else if ( ! ( !this.isPhoneCapable()  &&  type == RingtoneManager.TYPE_RINGTONE ) ) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app443083.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev378700.app443083.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.mivorio.dev378700.app443083.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = this.getRingtoneTypeLabel(type);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have labels; any other value throws.
     */
    private String getRingtoneTypeLabel( int type ) {
        String ringtoneTypeName;
        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    private Intent createShareIntent() {
        // With a prepared service, the body is listening_to around the now-playing text, followed
        // by a space and the URL when the current item is remote. Without one, the playlist's
        // current item is described, if there is one. An empty body falls back to the app-name
        // message.
        String body = "";
        if ( this.audioService != null  &&  this.audioService.isPrepared() ) {
            String track = this.audioService.getNowPlayingText();
            if ( (track != null)  &&  (track.length() > 0)  &&  (! track.equals(this.getString(R.string.no_track))) ) {
                body = this.getString(R.string.listening_to, track);
            }
            final AudioItem current = this.audioService.getCurrentItem();
            if ( (current != null)  &&  current.isRemote() ) {
                if ( body.length() > 0 ) {
                    body += " ";
                }
                body += current.getUrl();
            }
        } else if ( this.playlist != null ) {
            if ( this.playlist.getCurrentIndex() != -1 ) {
                body = this.describeItem(this.playlist.getCurrentItem());
            }
        }
        if ( body.length() == 0 ) {
            body = this.getString(R.string.listening_to, ActionBarUtil.getAppName(Audio56325.this, this.themeId));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        return intent;
    }

    /**
     * Returns listening_to formatted with the text built here. Example: title "Song", album
     * "LP", no artist and year "1999" give "Song (LP, 1999)", then a space and the URL if the item
     * allows sharing it. With no title, the URL alone is used, without metadata and regardless of
     * isRemote; with neither, an empty string is returned.
     */
    private String describeItem( AudioItem item ) {
        String title = "";
        // A missing or empty title falls back to the URL; a missing or empty URL leaves an empty
        // string.
        if ( item != null ) {
            title = item.getTitle();
            if ( ( title == null )  ||  ( title.length() <= 0 ) ) {
                // No meta data, just get url
                title = item.getUrl();
                if ( ( title == null )  ||  ( title.length() <= 0 ) ) {
                    title = "";
                } else {
                    title = item.getUrl();
                }
            } else {
                // Add meta data to title
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean album_exists = (album != null)  &&  (album.length() > 0);
                boolean artist_exists = (artist != null)  &&  (artist.length() > 0);
                boolean year_exists = (year != null)  &&  (year.length() > 0);
                // Album, artist and year are joined with commas inside parentheses in that order,
                // skipping empty ones; for example title "Song", artist "Band" and year "1999"
                // give "Song (Band, 1999)".
                if ( album_exists  ||  artist_exists  ||  year_exists ) {
                    title += " (";
                    if ( album_exists ) {
                        title += album;
                        if ( artist_exists ) {
                            title += ", " + artist;
                        }
                        if ( year_exists ) {
                            title += ", " + year;
                        }
                    } else if ( artist_exists ) {
                        title += artist;
                        if ( year_exists ) {
                            title += ", " + year;
                        }
                    } else if ( year_exists ) {
                        title += year;
                    }
                    title += ")";
                }

                // Append url
                if ( item.isRemote() ) {
                    if ( title.length() > 0 ) {
                        title += " ";
                    }
                    title += item.getUrl();
                }
            }
        }
        // The built text is formatted into listening_to; empty text returns an empty string so
        // callers can apply their own fallback.
        return ( title.length() > 0 ) ? this.getString(R.string.listening_to, title) : "";
    }

    @Override
    public void onClick( View v ) {
        // Play hands the service this playlist and sends the play action with the playlist's
        // current index, or 0 with no playlist. Previous and next go to the service only when it
        // plays this list; otherwise they just move the local playlist's cursor and redraw.
        if ( v != null ) {
            final int id = v.getId();
            if ( id == R.id.play ) {
                if ( this.audioService != null ) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.syncState();
                    Intent stateIntent = new Intent(this.audioService.getPlayAction(), null, Audio56325.this, this.audioService.getClass());
                    stateIntent.putExtra("com.mivorio.dev378700.app443083.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
                    stateIntent.putExtra("com.mivorio.dev378700.app443083.extra.PLAYER_TYPE", 0);
                    this.startService(stateIntent);
                }
            } else if ( id == R.id.pause ) {
                if ( this.audioService != null ) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, Audio56325.this, this.audioService.getClass()));
                }
            } else if ( id == R.id.stop ) {
                if ( this.audioService != null ) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, Audio56325.this, this.audioService.getClass()));
                }
            } else if ( id == R.id.prev ) {
                if ( this.isPlayingThisPlaylist() ) {
                    Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, Audio56325.this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else {
                    if ( this.playlist != null ) {
                        this.playlist.previous();
                        final BaseAdapter ba = (BaseAdapter) this.getListAdapter();
                        if ( ba != null ) {
                            ba.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( id == R.id.next ) {
                if ( this.isPlayingThisPlaylist() ) {
                    Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, Audio56325.this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else {
                    if ( this.playlist != null ) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        final BaseAdapter ba = (BaseAdapter) this.getListAdapter();
                        if ( ba != null ) {
                            ba.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( id == R.id.indicator_shuffle_box ) {
                // The shuffle indicator toggles between the two modes and shows a toast with the
                // new state.
                if ( this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if ( id == R.id.indicator_repeat_box ) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch( mode ) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True when a spinner was asked for before the refresh menu item existed; it is saved in the
     * bundle and applied in onCreateOptionsMenu.
     */
    boolean progressPending;
    /**
     * Whether the refresh menu item is shown; set for expandable playlists.
     */
    boolean refreshNeeded;
    /**
     * True while the info dialog should be on screen; saved so it comes back after rotation.
     */
    boolean showingTrackInfo;
    boolean retainingInstance;
    int displayRotation = -1;

    private void showRefreshIndicator() {
        // This action is deferred until an item can be added to the menu
        if ( this.refreshMenuItem != null ) {
            // Replaces the refresh icon with an indeterminate progress view; without the item, the
            // request is remembered in progressPending.
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshIndicator() {
        // Restores the icon and drops any deferred request, so a later onCreateOptionsMenu does
        // not show a stale spinner.
        if ( this.refreshMenuItem != null )  {
            this.refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Hand the loaded playlist to the audio service, keeping the service's current track selected
     */
    private void syncServicePlaylist( Playlist newPlaylist ) {
        // Carries the service's position over to a newly loaded playlist. If the service's
        // playlist does not match the list shown so far, it must be the same playlist as the new
        // one or nothing changes. The index is kept when that slot still holds the service's
        // current item; otherwise the item is looked up in the new list, first as an item and then
        // by URL. The service's state is copied, and then the service gets the new list.
        if ( this.audioService != null  &&  newPlaylist != null ) {
            Playlist current = this.audioService.getPlaylist();
            if ( current != null ) {
                // Called before matches, which the comparison relies on.
                Playlist.prepareComparison();
                if ( !current.matches(this.playlist) ) {
                    if ( !current.isSamePlaylist(newPlaylist) ) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // For example, the service on index 3 whose item is now at position 5 in the
                    // new list gets index 5; if index 3 still holds that item, 3 is kept as it is.
                    if ( index == -1  ||  !AudioItem.areEqual(current.getItem(index), this.audioService.getCurrentItem()) ) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUrl(currentItem.getUrl());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setState(this.audioService.getState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.syncState();
        }
    }

    /**
     * Does nothing until the time view has been looked up; it stops the blinker and leaves the
     * time visible.
     */
    private void stopBlinking() {
        if ( this.blinker != null  &&  this.currentTimeView != null ) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows "0:00", looking the seek bar up again after onStop cleared it.
     */
    private void resetSeekBar() {
        if ( this.seekBar == null ) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if ( this.seekBar != null ) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop nulls it. It stays disabled
        // unless the service plays this playlist; when the service is prepared, the maximum is the
        // duration and the position and times are shown, with -1 shown as "0:00".
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if ( this.seekBar != null ) {
            if ( this.audioService == null  ||  ! this.isPlayingThisPlaylist() ) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if ( this.audioService.isPrepared() ) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if ( this.trackTitleView == null ) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getCurrentPosition();
                    if ( pos != -1 ) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    pos = this.audioService.getDuration();
                    if ( pos != -1 ) {
                        this.setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if ( this.audioService.isPlaying() ) {
                        // While playing, seekBarUpdater refreshes the position after one second
                        // and then reposts itself.
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags act: the service seeks only when it plays this list, but the
                    // time text follows the thumb either way.
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                        if ( fromUser  &&  audioService != null ) {
                            if ( isPlayingThisPlaylist() ) {
                                Audio56325.this.audioService.seekTo(progress);
                            }
                            Audio56325.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch( SeekBar seekBar ) {

                    }

                    public void onStopTrackingTouch( SeekBar seekBar ) {

                    }
                });
                // Play or pause is shown according to the service's playing state for this list.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private void loadPlaylistFile( long maxAge ) {
        // The same file name is used for LOAD, SAVE and EXPAND, so all three requests work on one
        // stored playlist.
        final Intent intent = new Intent("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.action.LOAD", null, this, Audio56325_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", "Audio56325_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        Audio56325.this.startService(intent);
    }

    private void savePlaylistFile() {
        final Intent intent = new Intent("com.mivorio.dev378700.app443083.Audio56325.PlaylistManager.action.SAVE", null, Audio56325.this, Audio56325_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", "Audio56325_playlist.json");
        // The manager saves whatever is in its static slot, so the playlist is placed there before
        // the request.
        Audio56325_PlaylistManager.setCurrentPlaylist(playlist);
        Audio56325.this.startService(intent);
    }

    private void updatePlayPauseButtons( boolean streaming ) {
        // The argument means the service is playing; it counts only for this playlist. Exactly one
        // of play and pause is left visible.
        streaming = streaming  &&  this.isPlayingThisPlaylist();
        if ( this.playButton == null ) {
            this.playButton = ((ImageButton)this.findViewById(R.id.play));
        }
        if ( this.playButton != null ) {
            if ( streaming ) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( this.pauseButton == null ) {
            this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
        }
        if ( this.pauseButton != null ) {
            if ( streaming ) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
        ImageView iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if ( iv != null ) {
            // Any mode other than SHUFFLE shows the off icon.
            switch( mode ) {
                case SEQUENTIAL:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
        ImageView iv = (ImageView)this.findViewById(R.id.indicator_repeat);
        if ( iv != null ) {
            // Unknown modes show the off icon, like OFF.
            switch( mode ) {
                case OFF:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    private void showToast( String text ) {
        if ( text != null )   {
            if ( text.length() > 0 )   {
                // One Toast is reused and its text replaced, so rapid taps update a single message
                // instead of queueing several.
                if ( this.statusToast == null )   {
                    this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if ( this.statusToast != null )   {
                    this.statusToast.setText(text);
                    this.statusToast.show();
                }
            }
        }
    }

    private void setTotalTimeText( String text ) {
        if ( this.totalTimeView == null ) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if ( this.totalTimeView != null ) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText( String text ) {
        if ( this.currentTimeView == null ) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if ( this.currentTimeView != null ) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle( String text ) {
        // statusText is stored even when the view is missing, so the text is saved in the bundle
        // and shown again after recreation.
        this.statusText = text;
        if ( this.trackTitleView == null ) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if ( this.trackTitleView != null ) {
            this.trackTitleView.setText(text);
        }
    }

    private Runnable seekBarUpdater;

    private void createServiceConnections() {
        this.serviceConnection = new ServiceConnection() {
            // On connect the seek bar and blinking are brought up to date. A non-empty service
            // playlist with the same items replaces the local one, keeping the service's order and
            // position; a service with no playlist, or an empty one, gets the local one.
            // First-time auto-play then runs if it is still pending, and the indicators are
            // refreshed from preferences.
            public final void onServiceConnected( ComponentName name, IBinder service ) {
                Audio56325.this.audioService = (AudioService)((ServiceBinder)service).getService();
                Audio56325.this.serviceBound = true;
                Audio56325.this.updateSeekBar();
                if ( Audio56325.this.audioService.getState() == AudioService.PlaybackState.Paused ) {
                    Audio56325.this.blinker.start();
                }
                if ( Audio56325.this.playlist != null  &&  Audio56325.this.audioService != null ) {
                    Playlist p = Audio56325.this.audioService.getPlaylist();
                    if ( (p != null)  &&  (p.size() != 0) ) {
                        if ( Audio56325.this.playlist.hasSameItems(p) ) {
                            Audio56325.this.playlist = p;
                            Audio56325.this.audioService.syncState();
                            Audio56325.this.audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio56325.this.getListAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    } else {
                        Audio56325.this.audioService.setPlaylist(Audio56325.this.playlist);
                        Audio56325.this.audioService.syncState();
                        Audio56325.this.audioService.setAutoResume(false);
                    }
                    if ( Audio56325.this.needsInitialSync ) {
                        boolean noTrackSelected = ! Audio56325.this.playlist.isSamePlaylist(Audio56325.this.audioService.getPlaylist());
                        if ( Audio56325.this.audioService.isStopped()  ||  (Audio56325.this.audioService.isPaused() && noTrackSelected) ) {
                            Audio56325.this.playTrackAt(0);
                        }
                        Audio56325.this.needsInitialSync = false;
                    }
                }
                Audio56325.this.updateShuffleIndicator(Audio56325.this.getShuffleMode());
                Audio56325.this.updateRepeatIndicator(Audio56325.this.getRepeatMode());
            }

            public final void onServiceDisconnected( ComponentName name ) {
                // Only the bound flag is cleared; audioService stays set until onDestroy.
                Audio56325.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            // Once bound, the cache service is asked for this screen's cache file by name.
            public final void onServiceConnected( ComponentName name, IBinder service ) {
                Audio56325.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
                Audio56325.this.cacheServiceBound = true;
                Audio56325.this.audioCacheService.requestItem("Audio56325_cache.dat");
            }

            public final void onServiceDisconnected( ComponentName name ) {
                Audio56325.this.cacheServiceBound = false;
                Audio56325.this.cacheSession = null;
            }
        };
    }

    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick flips currentTimeView between visible and invisible; blinkVisible starts
        // false, so the first tick hides the time.
        public final void run() {
            if ( Audio56325.this.currentTimeView != null ) {
                if ( Audio56325.this.blinkVisible ) {
                    Audio56325.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio56325.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio56325.this.blinkVisible = !Audio56325.this.blinkVisible;
            }
        }
    });

    private void createRunnables() {
        this.seekBarUpdater = new Runnable() {
            // Posted by updateSeekBar; it reposts itself every 1000 ms while the service is
            // playing and stops once it is not. A position of -1 shows "0:00", and ProgressBar
            // clamps the -1 progress to 0.
            public void run() {
                if ( Audio56325.this.audioService != null ) {
                    if ( Audio56325.this.seekBar != null ) {
                        int pos = Audio56325.this.audioService.getCurrentPosition();
                        if ( pos != -1 ) {
                            Audio56325.this.seekBar.setProgress(pos);
                            Audio56325.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Audio56325.this.seekBar.setProgress(pos);
                            Audio56325.this.setCurrentTimeText("0:00");
                        }
                        if (Audio56325.this.audioService.isPlaying()) {
                            Audio56325.this.seekBar.postDelayed(Audio56325.this.seekBarUpdater, 1000);
                        }
                    }
                }
            }
        };
    }
}
