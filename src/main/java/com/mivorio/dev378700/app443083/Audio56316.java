/*
 * Shows a playlist of audio tracks and drives a separately running playback service through a
 * bound reference and command intents. onStart binds to that service and registers three broadcast
 * receivers, and onStop unbinds and unregisters them, so live player updates reach the screen only
 * between those two calls. The playlist is either built at once from resource arrays or, when
 * those arrays describe expandable entries, obtained from a playlist manager service that loads a
 * saved JSON file or expands the entries and answers by broadcast. Shuffle and repeat modes are
 * kept in shared preferences and copied to both the local playlist and the service's playlist. The
 * list's context menu sets a track as a system sound, shares it, manages its cached download, or
 * fetches its tags into a progress dialog that is then replaced by an info dialog.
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

public class Audio56316 extends SherlockListActivity implements View.OnClickListener {

    private static boolean firstRunDone = true;
    /**
     * Static, so every instance of this screen shares one resolver; onCreate asks it for the
     * "list" logo on each creation.
     */
    private static ActionBarUtil.LogoResolver actionBarHelper = new ActionBarUtil.LogoResolver();

    /**
     * -1 means the theme colour is not resolved yet; onCreate replaces it once per instance, and
     * later calls pass it to applyTheme and getAppName.
     */
    int actionBarColor = -1;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; while it is null,
     * showProgress can only record the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Non-null exactly from registration in onStart to unregistration in onStop; the null check in
     * onStart keeps the receiver from being registered twice.
     */
    private AudioServiceReceiver serviceReceiver;
    /**
     * Cancelled and cleared in onStop so no cache pass keeps running after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    // info fields for "track info" dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, read from its scroll view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six fields are written by TrackInfoListener.onTrackInfo, read by onPrepareDialog for
     * dialog 2, and saved and restored with the instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose tags are being fetched while the progress dialog (id 3) is up; cleared when
     * the result arrives, the lookup fails, or the dialog is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running tag loader; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a showProgress call made before the menu existed so onCreateOptionsMenu can show
     * the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe entries that the playlist manager must load or
     * expand; it turns on the load, save and reload paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a creation without saved state; the first path that starts playback clears it.
     */
    private boolean freshStart;
    /**
     * Set when the activity is retained across a configuration change and cleared in the next
     * onPause.
     */
    private boolean configChanging;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and then dropped.
     */
    private Parcelable listState;

    /**
     * Assigned when the player connection arrives and cleared in onDestroy; every use in this
     * class checks it for null first.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;
    /**
     * The playlist shown in the list; it can be swapped for the service's own instance when both
     * hold the same items, or replaced by a playlist delivered by the playlist manager.
     */
    private Playlist playlist;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheServiceConnector pendingRequest;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle; it is saved with the instance state so the title survives
     * recreation and is compared with the no_track string when playback stops.
     */
    private String statusText;
    private PlaybackMode playerType = PlaybackMode.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Added to list row positions to get playlist indexes in the click and context menu handlers;
     * at its default 0 a row position is the playlist index.
     */
    private int listOffset;
    /**
     * One toast reused by showToast so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * serviceBound is true only while connected; bindRequested is true from bindService until
     * onStop unbinds. Together they keep onStart from binding twice and let onStop unbind even
     * when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; its OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Feature switches for the context and options menus; each starts true and gates both adding
     * an item and acting on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    private ImageView albumArtView;
    /**
     * Display rotation recorded at creation; -1 stays if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Player service connection: on connect it stores the service, reconciles the two playlists,
     * may start the first track on a fresh start, and refreshes the player controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder, otherwise the cast throws; getService returns
            // the service instance itself, which is only possible for a local binding.
            playerService = (AudioService) ((ServiceBinder) service).getService();

            serviceBound = true;

            // now that we are bound, update the player UI
            updateSeekBar();
            // A service found paused at connect time starts the time blink, matching what the
            // Paused broadcast does later.
            if (playerService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // The local playlist can still be null here when an expandable playlist has not
            // arrived yet; in that case refreshList performs the fresh-start work once it does.
            if ((playlist != null) && (playerService != null)) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // A service with no playlist or an empty one receives ours; in this class each
                // setPlaylist is followed by syncState and setAutoResume(false).
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // tell the service about our playlist
                    playerService.setPlaylist(playlist);
                    playerService.syncState();
                    playerService.setAutoResume(false);
                } else {
                    // With the same items the service's instance is adopted, so the screen and the
                    // service share one object with one current index and shuffle order, and the
                    // adapter is pointed at it. With different items neither side changes and the
                    // service keeps its own list.
                    if (playlist.hasSameItems(servicePlaylist)) {
                        // our playlist contents are the same, use the service's
                        playlist = servicePlaylist;
                        playerService.syncState();
                        playerService.setAutoResume(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // freshStart is true only for a creation without saved state. Clearing it after
                // the first automatic start keeps later rebinds from onStart from starting track 0
                // again. refreshList uses the same flag when the list arrives after the service.
                // Both start track 0 only if the service is stopped or paused on another playlist.
                if (freshStart) {
                    if (playerService.isStopped()
                    ||  (playerService.isPaused() && !playlist.isSamePlaylist(playerService.getPlaylist()))) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }

            // Indicators are read back through getShuffleMode and getRepeatMode, which consult
            // preferences first, so they show the stored modes rather than the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same local-binder pattern as the player connection; the cache service is asked for
            // the named item as soon as it connects.
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();

            cacheBound = true;
            cacheService.requestItem("Audio56316_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending request has no service to go to once the connection drops, so it is
            // discarded.
            pendingRequest = null;
        }
    };

    /**
     * Each tick flips the current-time view: starting from blinkVisible false, the first tick
     * hides it and sets the flag, the second shows it again, and so on. Playing, Preparing and
     * Stopped stop the blink and force the view visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once per run; -1 means no position, which shows 0:00. It reposts
     * itself every 1000 ms only while the service reports playing, so a pause or stop ends the
     * loop without an explicit cancel.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPos = playerService.getCurrentPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTime("0:00");
                }

                if (playerService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the player controls, restores saved state, then picks the playlist source:
        // resource arrays directly, or a request to the playlist manager service.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // A ViewStub replaces itself on inflate, so after the first inflate this lookup returns
        // null and the block is skipped.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps whatever id the music_controls layout gives its own root view.
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitleView = (TextView) inflatedView.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        // A colour string the parser rejects throws IllegalArgumentException,
                        // which leaves the title at its layout colour.
                        trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                        // just ignore this
                    }
                }
            }
        }

        // Buttons are looked up once and cached; updatePlayButtons uses the same lazy lookup, so
        // either path may fill the fields first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // The boxes around the shuffle and repeat icons are the click targets; onClick cycles the
        // modes from their view ids.
        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
            shuffleIndicatorBox.setOnClickListener(this);
        }
        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
            repeatIndicatorBox.setOnClickListener(this);
        }

        // Resolved only while still -1, so the value chosen the first time is kept for this
        // instance.
        if (actionBarColor == -1) {
            actionBarColor = ActionBarUtil.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarUtil.setLogo(actionBar, false, actionBarHelper.getLogo(this, "list"));
            ActionBarUtil.applyTheme(this, actionBar, actionBarColor);
        }

        ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }

        // Becomes true when a track info dialog was showing or a lookup was pending before
        // recreation; it changes the reload age used below.
        boolean showTrackInfo = false;

        // are we being recreated (due to screen rotation, etc?)
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;

            // A lookup still pending at save time counts as showing info, so the playlist reload
            // below asks for age 0 instead of a day.
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once so the controls do not start blank before the
            // service reports its text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags only exist in the bundle, so they keep their field defaults on a
            // creation without saved state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        freshStart = (savedInstanceState == null);

        // When the manager is already loading or expanding, for example after a rotation mid-load,
        // no new request is made; the running job's broadcast delivers the playlist to
        // PlaylistManagerReceiver.
        if (!Audio56316_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays alone.
            playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio56316_track_types,
                        R.array.Audio56316_track_files
                    );

            if (playlistExpandable) {
                needRefreshAction = true;
                // DAY_IN_MILLIS is 86,400,000 ms and is sent as the maximum age of the saved
                // playlist; 0 is sent instead when track info is being shown or fetched.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // 24 hours
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMillis = 0;
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays, taking its shuffle and repeat modes from preferences and this class's
                // name as owner.
                playlist = new Playlist.PlaylistExpander(this)
                        .setName("Audio56316/playlist_443083_378700_56316")
                        .addTracks(this,
                                R.array.Audio56316_track_files,
                                R.array.Audio56316_track_titles,
                                R.array.Audio56316_track_descriptions,
                                R.array.Audio56316_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                // The list is filled at once; the service is usually not bound yet at this point,
                // so the first track is normally started from onServiceConnected rather than here.
                refreshList(listView);
            }

        } else {
            // Only a creation without saved state recomputes the flags; after recreation the
            // restored values are kept while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                            this,
                            R.array.Audio56316_track_types,
                            R.array.Audio56316_track_files
                        );
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the spinner; before the menu exists showProgress only
            // records the request.
            if (Audio56316_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityAnalytics.onCreate(this);

        // The rotation is read from the default display once at creation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Reapplies the theme, binds to the player service and registers the three receivers; onStop
     * undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleTracker.onStart(this);

        ActionBarUtil.applyTheme(getSupportActionBar(), actionBarColor);

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds once per start: the flags stay set until onStop, so repeated onStart calls without
        // a stop do not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev378700.app443083.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.mivorio.dev378700.app443083.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // arrives later on the main thread.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every action AudioServiceReceiver tells apart; an action missing here
        // would never reach it.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app443083.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app443083.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app443083.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app443083.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app443083.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app443083.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app443083.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The five manager actions include PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver fall back to expanding the playlist.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // ensure we are in sync with the state of the player
        updateSeekBar();
    }

    /**
     * Coming back from a stop, where onStop asked the manager to save an expandable playlist: an
     * EXPANDED status expands again, a SAVED status reloads with a one-day age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        ActivityLifecycleTracker.onRestart();

        if (playlistExpandable) {
            PlaylistStatus playlistStatus = Audio56316_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS); // 24 hours
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved scroll is applied once and then dropped, so later resumes keep whatever
        // position the user scrolled to.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycleTracker.onResume(this);
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * The list position is written to preferences on every pause so refreshList can restore it the
     * next time the list is filled.
     */
    @Override
    protected void onPause() {
        ActivityLifecycleTracker.onPause(this);
        super.onPause();
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks for a save, cancels the cache pass, unbinds the player service and unregisters
     * receivers, then drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is requested while the manager is already saving or expanding; the expand
        // request asks it to save once finished.
        if (playlistExpandable && !Audio56316_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again; checking bindRequested as well
        // unbinds a connection that was requested but has not connected yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the views makes the next updateSeekBar look them up again, and a null title
        // view also makes it rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Removes any spinner from the refresh item and clears a pending progress request.
        hideProgress();

        ActivityLifecycleTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleTracker.onDestroy(this);
        super.onDestroy();

        // A running tag loader is cancelled so it cannot post a dialog to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        playerService = null;
        // Clearing both drawables releases the album art images along with the view reference.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves list scroll, track info fields and dialog state, player title and progress flags;
     * onCreate reads each key back under the same name.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is also kept in the field, so onResume reapplies it when the same
        // instance resumes without being recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is meant to show and its view
        // exists; otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Held until onResume, when the list has been filled and the scroll can be applied.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Builds an empty playlist shell with the name, modes and owner, places it in the manager's
     * static current-playlist slot, and sends EXPAND with the four resource array ids and the file
     * name. The manager fills that shell and answers with PLAYLIST_EXPANDED; SAVE_AFTER_EXPANDING
     * makes it write the file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio56316_PlaylistManager.class
        );
        Playlist expandedPlaylist = new Playlist.PlaylistExpander(this)
                .setName("Audio56316/playlist_443083_378700_56316")
                .setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode())
                .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if (expandedPlaylist != null) {
            Audio56316_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56316_track_files);
            intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56316_track_titles);
            intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56316_track_descriptions);
            intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56316_track_types);
            intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", "Audio56316_playlist.json");
            intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        } else {
            // If no shell could be built, the user is told and the list is redrawn with whatever
            // playlist is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
     * the saved scroll and may start the first track on a fresh start.
     */
    private void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio56316));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // restore the previous position in the playlist view
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // Defaults 0 and 0 put the first row at the top when nothing was saved yet.
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            if ((freshStart) && (playlist != null) && (playerService != null)) {
                boolean isServicePlayer = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped()
                ||  (playerService.isPaused() && !isServicePlayer)) {
                    playTrack(0);
                }
                freshStart = false;
            }
        }
    }

    /**
     * Moves the local playlist to the index and asks the service to play from it, binding first
     * when no connection exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the list adapter, so an adapter must already be set; a null
        // item or a missing service leaves only the local index moved.
        AudioItem selectedTrack = (AudioItem) getListAdapter().getItem(index);
        if ((selectedTrack != null) && (playerService != null)) {
            // tell the service what track to start at
            playerService.setPlaylist(playlist);
            playerService.syncState();
            playerService.setAutoResume(false);
            // The play action comes from the service and is sent as a start command with
            // TRACK_INDEX, so the service starts from the given position.
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev378700.app443083.extra.TRACK_INDEX", index);
            startService(intent);

            // reset the title view so the new title gets shown
            trackTitleView = null;

            // When not bound, the same play intent is used to bind; onServiceConnected then
            // updates the controls. When bound, the controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Example: with listOffset 0, tapping row 3 plays playlist index 3; a negative sum is
        // ignored.
        int playlistIndex = listOffset + position;

        if (playlistIndex >= 0) {
            playTrack(playlistIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference, stored as the enum name. Menu selections pass a null message and stay silent,
     * while the indicator click passes text that is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences =
            getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode called right afterwards reads the
                // new value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets shuffle on the local and the service playlist, reshuffling each when switching to
     * SHUFFLE, then updates the indicator and stores the PLAYLIST_MODE preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(mode);

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local playlist or
                // sharesShuffleOrder returns false for it.
                if ((playlist == null) || (!servicePlaylist.sharesShuffleOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences =
            getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The preference always wins. A stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException, and since valueOf never returns null, the fallbacks below
     * run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // if not set, see if there is already a playlist set up somewhere
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences =
            getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: a stored name is always used when preferences exist, and an
     * unknown name throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // always read from preferences first;
        // if not set, see if there is already a playlist set up somewhere
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences =
            getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the details about the current playlist position in preferences,
     * so that the playlist will be scrolled to the right place
     * when the user comes back to the app.
     */
    private void savePlaylistPosition() {
        // Example: with row 5 first on screen and scrolled up by 20 px, index 5 and top -20 are
        // stored, and setSelectionFromTop(5, -20) in refreshList puts it back. An empty list gives
        // 0 and 0.
        int index = getListView().getFirstVisiblePosition();
        View firstVisibleRow = getListView().getChildAt(0);
        int top = (firstVisibleRow == null ? 0 : firstVisibleRow.getTop());

        // write the position to preferences
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // The playlist's state name and current index are stored next to the scroll
                    // position under their own keys.
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share intent is built when the menu is created, so the shared text reflects the
        // track at that moment until the menu is built again.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) share.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default menu is inflated after the audio menu, so its items follow the share item.
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is shown now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        SubMenu shuffleMenu;
        SubMenu repeatMenu;

        MenuItem shuffleTop = menu.findItem(R.id.shuffle_mode);
        if (shuffleTop != null) {
            shuffleMenu = shuffleTop.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the submenu item matching the stored shuffle mode; any mode other than
                // SHUFFLE checks the off item.
                switch (getShuffleMode()) {
                    default:
                    case SEQUENTIAL:
                        MenuItem offItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                        if (offItem != null) {
                            offItem.setChecked(true);
                        }
                        break;
                    case SHUFFLE:
                        MenuItem onItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                        if (onItem != null) {
                            onItem.setChecked(true);
                        }
                        break;
                }
            }
        }

        MenuItem repeatTop = menu.findItem(R.id.repeat_mode);
        if (repeatTop != null) {
            repeatMenu = repeatTop.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int menuItemId;

                // Maps the stored repeat mode to its submenu item, with OFF as the fallback for
                // any other value.
                switch (currentMode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem existingItem = repeatMenu.findItem(menuItemId);
                if (existingItem != null) {
                    existingItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Shuffle choices leave handled false, so after changing the mode the item is also passed
        // to ActionBarUtil and then to the superclass. Repeat choices count as handled only when a
        // playlist exists.
        switch (item.getItemId()) {
            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = playerService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Unhandled items go first to the shared action bar helper and only then to the
        // superclass.
        if (!handled) {
            if (ActionBarUtil.handleOptionsItem(this, item)) {
                handled = true;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when the service exists, a local playlist exists, and isSamePlaylist says the
     * service is playing it; this gates receiver updates, the seek bar and the prev and next
     * buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return (
            (playerService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(playerService.getPlaylist()))
        );
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The ListView supplies AdapterContextMenuInfo for its rows. Each item's id is the row
        // position and its group id selects the action, which onContextItemSelected decodes after
        // adding listOffset back.
        AdapterView.AdapterContextMenuInfo selectedItem = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int menuPosition = selectedItem.position + listOffset;

        if (playlist != null) {
            // An index outside the playlist adds no items and no header.
            if (playlist.isValidIndex(menuPosition)) {
                AudioItem item = playlist.getItem(menuPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(6, selectedItem.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                /* Unable to set ringtone on wifi only devices */
                if (ringtoneMenuEnabled && isPhoneAvailable()) {
                    menu.add(1, selectedItem.position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, selectedItem.position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, selectedItem.position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, selectedItem.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        boolean handled;
        // The id is the row position stored in onCreateContextMenu; -1 is passed to the
        // superclass.
        int adapterViewIndex = item.getItemId();
        if (adapterViewIndex != -1) {
            int playlistIndex = listOffset + adapterViewIndex;

            // Group ids select the action; groups this switch does not know return the superclass
            // result at once.
            switch (item.getGroupId()) {
                case 1:
                    /* Ringtones aren't available on all devices */
                    if (ringtoneMenuEnabled) {
                        setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        String text = "";
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem(playlistIndex);
                            if (selectedTrack != null) {
                                // An empty description falls back to the listening_to string with
                                // the app name.
                                text = describeItem(selectedTrack);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActionBarUtil.getAppName(this, actionBarColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(playlistIndex);
                        if (selectedTrack != null) {
                            selectedTrack.getType().isLiveStream();
                            // The chosen item is recorded before showDialog(3), because
                            // onPrepareDialog reads gettingTrackInfo to start the loader.
                            gettingTrackInfo = selectedTrack;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // download the track and play it when done
                    if (playlist != null) {
                        // Downloading and playing applies only to downloadable items that are not
                        // live streams; the bound cache service is called directly, otherwise a
                        // DOWNLOAD command with AUTOPLAY true is started.
                        AudioItem selectedTrack = playlist.getItem(playlistIndex);
                        if ((selectedTrack != null) && selectedTrack.isDownloadable()
                                && !selectedTrack.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedTrack.getUrl(), false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev378700.app443083.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", selectedTrack.getUrl());
                                intent.putExtra("com.mivorio.dev378700.app443083.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    // download the track without playing it
                    if (playlist != null) {
                        // Same checks as the download-and-play case, but AUTOPLAY is false in both
                        // the direct call and the command intent.
                        AudioItem selectedTrack = playlist.getItem(playlistIndex);
                        if ((selectedTrack != null) && selectedTrack.isDownloadable()
                                && !selectedTrack.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedTrack.getUrl(), false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev378700.app443083.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", selectedTrack.getUrl());
                                intent.putExtra("com.mivorio.dev378700.app443083.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download requires the bound cache service; there is no intent
                    // fallback here.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedTrack = playlist.getItem(playlistIndex);
                        if (selectedTrack != null) {
                            cacheService.cancelDownload(selectedTrack.getUrl());
                        }
                    }
                    break;
                case 14:
                    playTrack(playlistIndex);
                    break;
                case 15:
                    playTrack(playlistIndex);
                    break;
                case 16:
                    // Pause is sent only when the service is playing this playlist and the chosen
                    // row is its current track.
                    if ((playerService != null) && (playlist != null)
                            && playlist.isSamePlaylist(playerService.getPlaylist())
                            && playlist.isCurrentIndex(playlistIndex)) {
                        playerService.syncState();
                        playerService.setAutoResume(false);
                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    }
                    break;
                case 17:
                    // Stop uses the same condition as pause, so stopping from the menu never
                    // affects another playlist.
                    if ((playerService != null) && (playlist != null)
                            && playlist.isSamePlaylist(playerService.getPlaylist())
                            && playlist.isCurrentIndex(playlistIndex)) {
                        playerService.syncState();
                        playerService.setAutoResume(false);
                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    }
                    break;
                case 18:
                    // rewind the track to the beginning
                    if ((playerService != null) && (playlist != null)) {
                        // Rewinding the current track seeks the service to 0 and resets its cache
                        // progress; any other row only has its cache progress reset. The list is
                        // redrawn whenever one of these happened.
                        boolean changed;
                        if (playlist.isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(playlistIndex)) {
                            playerService.syncState();
                            playerService.setAutoResume(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrlAt(playlistIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrlAt(playlistIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete the cached file
                    if (playlist != null) {
                        // Deleting a cached file goes to the bound cache service, or to a DELETE
                        // command when it is not bound.
                        AudioItem selectedTrack = playlist.getItem(playlistIndex);
                        if (selectedTrack != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedTrack.getUrl());
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev378700.app443083.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", selectedTrack.getUrl());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int whichDialog) {
        // Dialog ids: 0 comes from DialogFactory, 2 is the track info dialog and 3 is the progress
        // dialog shown while tags load. Any other id goes to the superclass.
        Dialog dialog = null;
        switch (whichDialog) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;

            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The inflated view is kept in trackInfoView so onPrepareDialog can fill it
                    // and onSaveInstanceState can read its scroll position.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    dialog = builder
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        // Closing by OK or by cancel clears the flag, so a later
                                        // recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }
                            )
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                     @Override
                                                     public final void onCancel(DialogInterface dialog) {
                                                         showingTrackInfo = false;
                                                     }
                                                 }
                            )
                            .create();
                }
                break;

            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(
                        getString(R.string.getting_track_info)
                    );
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling stops the loader and calls removeDialog(3), so the
                                // next showDialog(3) builds a fresh dialog and prepares it again.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(3);
                                }
                            }
                        }
                    );
                }
                break;

            default:
                dialog = super.onCreateDialog(whichDialog);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so dialog 2 is refilled from the current
        // fields and dialog 3 starts a new lookup each time it is shown.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing title shows the track_has_no_title placeholder instead of an
                        // empty line.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            titleView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field hides or shows its heading, divider and text together; a
                    // null or empty value hides all three.
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the previous scroll position once laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout; it is restored only
                            // when a description is shown.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The loader is chosen by item kind: live streams use MetadataFetcher on the URL,
            // asset items use AssetTrackInfoLoader on an opened asset descriptor, and other items
            // use LocalTrackInfoLoader on the URL. Each loader reports to a TrackInfoListener.
            AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    gettingTrackInfo = audioItem;

                    TrackInfoListener trackInfoListener = new TrackInfoListener(this, audioItem);
                    MetadataFetcher metadataTask = new MetadataFetcher(trackInfoListener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(audioItem.getUrl());
                } else {
                    gettingTrackInfo = audioItem;

                    TrackInfoListener trackInfoListener = new TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoLoader metadataTask = new AssetTrackInfoLoader(trackInfoListener);
                        trackInfoTask = metadataTask;

                        try {
                            String filename = audioItem.getUrl();
                            String folder = playlist.getFolder();
                            // Example: folder music and URL a.mp3 open music/a.mp3; a null or
                            // empty folder leaves the file name as it is.
                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            metadataTask.execute(descriptor);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio56316.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoLoader metadataTask = new LocalTrackInfoLoader(trackInfoListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.getUrl());
                    }
                }

            } else {
                // With no item to look up, the progress dialog is removed and an error is shown,
                // both posted through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio56316.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Unable to set ringtone on wifi only devices.
     *
     * @return true if phone features exist, false otherwise
     */
    private boolean isPhoneAvailable() {
        // A null TelephonyManager counts as a phone being present; PHONE_TYPE_NONE marks a device
        // without telephony.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a phone. Only when all pass does it start SetRingtoneService
     * with the item, the playlist folder and the sound type; each failed check shows its own
     * toast.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                if (playlist != null) {
                    AudioItem item = null;
                    if (playlist.isValidIndex(index)) {
                        item = playlist.getItem(index);
                    }
                    if (item != null) {
                        if (item.getType().isLiveStream()) {
                            Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        } else if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev378700.app443083.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev378700.app443083.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev378700.app443083.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Only the ringtone, notification and alarm types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Text is chosen in order: the service's now-playing text when it is prepared, skipping empty
     * text and the no_track placeholder and adding the URL of a remote item; otherwise the local
     * current item through describeItem; otherwise the app name. Example: prepared, text X, remote
     * item gives listening_to(X) followed by a space and the URL.
     */
    private Intent createShareIntent() {
        String text = "";
        Intent intent;
        if ((playerService != null) && (playerService.isPrepared())) {
            String nowPlayingText = playerService.getNowPlayingText();
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                text = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem item = playerService.getCurrentItem();
            if ((item != null) && (item.isRemote())) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUrl();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem item = playlist.getCurrentItem();
            text = describeItem(item);
        }

        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActionBarUtil.getAppName(this, actionBarColor));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Builds the title plus the non-empty parts of artist, album and year in parentheses.
     * For example, title Song, artist A, no album and year B give Song (A, B). Remote
     * items also get their URI; without a title only the URI is used, and a null item gives empty
     * text. A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        // The URL is used only when the title is null or empty; an empty URL too leaves the text
        // empty.
        String text = "";
        if (item != null) {
            text = item.getTitle();
            if ((text == null) || (text.length() == 0)) {
                text = item.getUrl();
                if ((text == null) || (text.length() == 0)) {
                    text = "";
                } else {
                    text = item.getUrl();
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // More cases: album and year without artist give Song (Album, Year), a year alone
                // gives Song (Year), and no parts at all leave just Song.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUrl();
                }
            }
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onClick(View view) {

        // A null view is ignored so a click without a view cannot reach getId.
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands over the local playlist and starts at its current index, or at 0 when no
        // playlist exists; PLAYER_TYPE 0 matches the value used when binding in onStart.
        if (id == R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.syncState();
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.mivorio.dev378700.app443083.extra.TRACK_INDEX", (playlist == null) ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.mivorio.dev378700.app443083.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list the service moves back a track; otherwise only the
            // local index moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it plays this list, otherwise the
            // local playlist advances with reason MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Toggles between SEQUENTIAL and SHUFFLE, and setShuffleMode shows the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the refresh item's icon with an indeterminate progress view; without the item the
     * request waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // the menu isn't created yet, show progress once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * A null action view puts the refresh icon back; the pending flag is cleared even when no item
     * exists.
     */
    private void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. The bar is disabled unless
     * the service plays this playlist, and otherwise gets its range, position, times, title, seek
     * listener and button state from the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((playerService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (playerService.isPrepared()) {
                    int duration = playerService.getDuration();
                    // The range is the service duration, in the same unit as the positions fed to
                    // setProgress and to seekTo.
                    seekBar.setMax(duration);

                    // The title is rewritten only after the cached view was dropped, for example
                    // in onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    // update the position of the track
                    int currentPos = playerService.getCurrentPosition();
                    // A position of -1 means none is known and is shown as 0 and 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // always update totals
                    duration = playerService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second update loop; seekUpdater keeps posting itself only
                    // while playing.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag in either case.
                        @Override
                        public final void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
                            if (fromUser) {
                                if (playerService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        playerService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar2) {
                            // ignored
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar2) {
                            // ignored
                        }
                    }
                );
                // Buttons are updated only on the enabled path; a disabled bar leaves them as they
                // were.
                updatePlayButtons(playerService.isPlaying());
            }
        }
    }

    /**
     * Sends LOAD with the file name and the maximum age; the manager answers with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand instead.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.action.LOAD",
            null,
            this,
            Audio56316_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", "Audio56316_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist to save goes through the manager's static current-playlist slot, so it is set
     * before the SAVE command starts.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.action.SAVE", null, this, Audio56316_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", "Audio56316_playlist.json");
        Audio56316_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings a newly loaded playlist in line with the one the service is playing,
     * keeping the current track where possible, and hands it to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((playerService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before each matches check in this method.
                Playlist.prepareComparison();
                // Both callers assign playlist before calling, so this compares the service list
                // with the new list itself; when they do not match and are not the same playlist,
                // the method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service index is kept only when the item at that index equals the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by URL. Example: service at 4 playing X, X
                    // found at 2 in the new list, so 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areEqual(
                            servicePlaylist.getItem(index),
                            playerService.getCurrentItem())
                    ) {
                        AudioItem oldItem = playerService.getCurrentItem();
                        if (oldItem != null) {
                            index = newPlaylist.indexOf(oldItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(oldItem.getUrl());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // make sure our player state is in sync with service
                newPlaylist.setState(playerService.getState());
            }

            // tell the service about our playlist
            playerService.setPlaylist(newPlaylist);
            playerService.syncState();
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // A playing service counts only when it plays this playlist, so another list playing shows
        // the play button here.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible, chosen by the combined flag.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Unknown repeat modes fall back to the off icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Shows a short message, reusing a single toast so messages replace each other.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // The toast is made once with empty text and then retextured, so later messages
                // reuse the same instance.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes each call look it up again and
     * do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Receives the tag loader's result, copies the fields into the activity, and posts the dialog
     * switch through the main-thread handler.
     */
    private class TrackInfoListener implements com.mivorio.dev378700.app443083.TrackInfoListener {

        private Audio56316 listActivity;
        private AudioItem trackInfoAudioItem;

        public TrackInfoListener(Audio56316 listActivity, AudioItem trackInfoAudioItem) {
            this.listActivity = listActivity;
            this.trackInfoAudioItem = trackInfoAudioItem;
        }

        public final void onTrackInfo(final TrackInfo found) {
            // Nothing found (null) closes the spinner like an update with no fields.
            final TrackInfo trackInfoUpdate = (found != null) ? found : new TrackInfo(null, null, null, null, null, null, null);
            trackInfoTitle = trackInfoUpdate.getTitle();
            trackInfoAlbum = trackInfoUpdate.getAlbum();
            trackInfoArtist = trackInfoUpdate.getArtist();
            trackInfoYear = trackInfoUpdate.getYear();
            trackInfoShoutcast = trackInfoUpdate.getShoutcast();
            trackInfoDescription = trackInfoUpdate.getDescription();

            if (listActivity.handler != null) {
                listActivity.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        listActivity.trackInfoTask = null;
                        listActivity.gettingTrackInfo = null;
                        // Each new result starts the info dialog at the top.
                        listActivity.trackInfoScrollY = 0;
                        // The progress dialog is removed before the info dialog is shown, so both
                        // are never on screen together.
                        listActivity.removeDialog(3);
                        // When every field is null no info dialog appears, so a lookup with no
                        // result only closes the spinner.
                        if ((trackInfoTitle != null) || (trackInfoAlbum != null) || (trackInfoArtist != null) || (trackInfoYear != null) || (trackInfoShoutcast != null) || (trackInfoDescription != null)) {
                            showingTrackInfo = true;
                            listActivity.showDialog(2);
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives broadcasts from the audio service and takes care of player UI updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the title, seek bar, blink and buttons from service broadcasts, ignoring them
         * unless the service plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // make sure only events for *our* playlist get handled here, ignore others
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev378700.app443083.broadcast.STATE_CHANGED".equals(action)) {
                    String newStateString = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev378700.app443083.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateString);
                    switch (newState) {
                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            // Preparing already shows the pause button, stops the blink and resets
                            // progress to 0 before playback actually starts.
                            updatePlayButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkHelper != null) {
                                // A pause starts the blinking time display, which the other three
                                // states stop.
                                blinkHelper.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Stopping clears the title unless it already shows the no_track
                            // placeholder.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing reruns updateSeekBar, which also restarts the one-second
                            // update loop.
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so rows can reflect the new state.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev378700.app443083.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra moves the bar to 0.
                        int pos = intent.getIntExtra("com.mivorio.dev378700.app443083.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev378700.app443083.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder; non-empty text while the service
                    // is stopped clears the title unless it already shows the placeholder.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((playerService != null)
                                && (playerService.getState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            // stopped: clear the title text
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev378700.app443083.broadcast.TRACK_CHANGED".equals(action)) {
                    // track changes need no handling here
                } else if ("com.mivorio.dev378700.app443083.broadcast.ERROR".equals(action)) {
                    // A player error replaces the title text; a missing message leaves the title
                    // as it is.
                    String playerError = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.ERROR_MESSAGE");
                    if (playerError != null) {
                        setTrackTitle(playerError);
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app443083.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev378700.app443083.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio56316 owner;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from the playlist service and takes care of playlist load/expand events.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playlistIsCurrent is computed before the swap: false with no service or when the
            // service holds a different playlist, true when it holds none or the same one.
            if ("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsCurrent = true;
                if ((playerService == null)
                ||  ((playerService.getPlaylist() != null) && !playerService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistIsCurrent = false;
                }

                // The modes are read from preferences before the swap and reapplied, so a loaded
                // playlist keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio56316_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Don't lose the user-defined repeat mode or shuffled order
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    // Reconciles the service, redraws the list, which may start the first track on
                    // a fresh start, and then saves the loaded list back through the manager.
                    syncPlaylistWithService(playlist);

                    refreshList(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    requestPlaylistSave();

                    // Hands the new list to the service when it was playing the old one or had
                    // none.
                    if (playlistIsCurrent) {
                        playerService.setPlaylist(playlist);
                        playerService.syncState();
                    }

                    // update the player UI
                    updateSeekBar();

                    // A service already paused on this playlist starts the time blink, as
                    // onServiceConnected does.
                    if ((playerService != null) && isPlayingThisPlaylist()) {
                        if (playerService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist usable, the playlist is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, without the save request, since the expand
                // request already asks the manager to save afterwards.
                boolean playlistIsCurrent = true;
                if ((playerService == null)
                ||  ((playerService.getPlaylist() != null) && !playerService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistIsCurrent = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio56316_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Don't lose the user-defined repeat mode or shuffled order
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    syncPlaylistWithService(playlist);

                    refreshList(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsCurrent) {
                        playerService.setPlaylist(playlist);
                        playerService.syncState();
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideProgress();
            } else if ("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app443083.Audio56316.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must name a PlaylistStatus constant, otherwise valueOf throws;
                // only ERROR_EXPANDING hides the spinner.
                String status = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that compares the playlist with cache records and files and fixes stale
     * statuses; owner must be assigned before execute, since doInBackground reads it directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio56316 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemsChanged = false;
            // Runs only when both a playlist and the bound cache service exist.
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean allowAutoDownload = CachePreferences.isAutoDownload();
                if (owner.playerService != null) {
                    boolean isServicePlaylist = owner.playlist.isSamePlaylist(owner.playerService.getPlaylist());
                    AudioItem servicePlaylistItem;
                    // When the service is not on this playlist, items are compared with
                    // AudioItem.empty(), so no row counts as the current track.
                    if (isServicePlaylist) {
                        servicePlaylistItem = owner.playerService.getCurrentItem();
                    } else {
                        servicePlaylistItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // loop between items.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.getUrl();
                            boolean isCurrentItem = item.isSameTrack(servicePlaylistItem);

                            boolean cacheItemChanged = false;
                            if (owner.cacheService.contains(itemUri)) {
                                // the cached file might have been deleted outside the cache service
                                CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);
                                // A completed entry whose file is missing is marked incomplete;
                                // with caching disabled the existence check is skipped, so every
                                // completed entry is marked incomplete.
                                if (cacheItem.isComplete()) {
                                    boolean cacheFileExists = false;

                                    if (cachingEnabled) {
                                        cacheFileExists = (
                                                (owner.cacheService != null) &&
                                                        (itemUri != null) &&
                                                        (itemUri.length() > 0) &&
                                                        new File(owner.cacheService.getPath(itemUri)).exists()
                                        );
                                    }
                                    if (!cacheFileExists) {
                                        owner.cacheService.setCompleted(itemUri, false);
                                        cacheItemChanged = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.getStatus();
                                // With auto download on, a QUEUED entry for a downloadable
                                // non-stream item starts downloading without autoplay.
                                if (allowAutoDownload && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.getType().isLiveStream()) {
                                        owner.cacheService.download(item.getUrl(), false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is no longer
                                    // the service's current track is set to STOPPED.
                                    if (!isServicePlaylist || !isCurrentItem) {
                                        // no longer the playing track, mark it stopped
                                        owner.cacheService.setStatus(itemUri, CacheItem.Status.STOPPED);
                                        cacheItemChanged = true;
                                    }
                                }
                            }

                            // for the current item, ensure proper status
                            if (isServicePlaylist && isCurrentItem) {
                                // The current track's status is rewritten on every pass as
                                // STREAMING, PLAYING or PAUSED, so the list is redrawn whenever
                                // the current track is playing or paused.
                                if (owner.playerService.isPlaying()) {
                                    if (owner.playerService.isStreaming()) {
                                        owner.cacheService.setStatus(itemUri, CacheItem.Status.STREAMING);
                                        cacheItemChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(itemUri, CacheItem.Status.PLAYING);
                                        cacheItemChanged = true;
                                    }
                                } else if (owner.playerService.isPaused()) {
                                    owner.cacheService.setStatus(itemUri, CacheItem.Status.PAUSED);
                                    cacheItemChanged = true;
                                }
                            }

                            if (cacheItemChanged) {
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file-existence check runs; playback
                    // statuses are left unchanged.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.getUrl();
                            if (owner.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);
                                if (cacheItem.isComplete()) {
                                    boolean cacheFileExists = cachingEnabled && (
                                            (owner.cacheService != null) &&
                                                    (itemUri != null) &&
                                                    (itemUri.length() > 0) &&
                                                    new File(owner.cacheService.getPath(itemUri)).exists()
                                    );
                                    if (!cacheFileExists) {
                                        owner.cacheService.setCompleted(itemUri, false);
                                        itemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and some entry changed.
            if (!isCancelled() && itemsChanged) {
                BaseAdapter listAdapter = (BaseAdapter) owner.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
