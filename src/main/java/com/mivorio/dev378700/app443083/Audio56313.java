/*
 * An Android list screen that shows a playlist of audio tracks and drives a separately bound
 * playback service. onCreate builds the playlist from resource arrays, or, for tracks that need
 * expanding, asks a playlist manager service to load or expand a saved copy and waits for its
 * broadcast. onStart binds the audio service and registers three receivers, and onStop undoes
 * both. Playback commands go to the service as intents, and service broadcasts update the seek
 * bar, times, title and buttons. Shuffle and repeat modes are kept in shared preferences and
 * copied to both the local and the service playlists; dialogs 2 and 3 fetch and show track
 * metadata.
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
 * Implements OnClickListener itself, so the transport buttons and both indicator boxes wired in
 * onCreate all report to the single onClick below, which dispatches on view id.
 */
public class Audio56313 extends SherlockListActivity implements View.OnClickListener
{
    private static boolean firstLaunchFlag = true;
    /**
     * Static, so all instances share one resolver; it is only used in onCreate to pick the action
     * bar logo for the "list" screen.
     */
    private static ActionBarUtil.LogoResolver actionBarHelper = new ActionBarUtil.LogoResolver();
    /**
     * The playlist shown in the list. It is replaced when the playlist manager broadcasts a loaded
     * or expanded playlist, or by the service's own instance in onServiceConnected when both hold
     * the same items. It can stay null while an expandable playlist is still loading, so most
     * users check it first.
     */
    private Playlist playlist;
    /**
     * Track-info dialog state. TrackInfoCallback fills these fields, onPrepareDialog reads them
     * for dialog 2, and onSaveInstanceState stores them so an open dialog is rebuilt with the same
     * text after recreation. showingTrackInfo is cleared when the dialog is closed with OK or
     * cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Filled from TrackInfo.getGenre() in TrackInfoCallback and shown in the shoutcast heading,
     * line and text views of dialog 2.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's scroll view. It is captured on save, reset to 0 whenever new
     * info arrives, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The content view of dialog 2, kept from onCreateDialog so onPrepareDialog can refill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Looked up again on each updatePlaybackUi call and nulled in onStop, so broadcasts arriving
     * with no fresh lookup skip the bar.
     */
    private SeekBar progressBar;
    private SetRingtoneReceiver ringtoneReceiver;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView backgroundImageView;
    private boolean cacheServiceBound;
    /**
     * The last text passed to setTrackTitle. It is saved and restored with the bundle, and
     * compared with the no_track string to decide whether a stop or a stopped now-playing update
     * blanks the title.
     */
    private String statusText;
    /**
     * Non-null only while the built options menu includes the refresh item; showRefreshProgress
     * swaps a spinner into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. Such a
     * playlist is loaded from or saved to a JSON file, saved in onStop and reloaded or re-expanded
     * in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu honours it
     * once refreshMenuItem is found, and showRefreshProgress clears it then.
     */
    private boolean startProgressWhenReady;
    /**
     * List scroll state read from a saved bundle; onResume applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * Added to a list position to get a playlist index in click and context menu handling. It is
     * private and not assigned in this class, so it stays 0 and positions equal indices.
     */
    private int positionOffset;
    /**
     * Cleared by whichever of onServiceConnected or refreshList first finds both a playlist and a
     * bound service, so the automatic first play happens at most once per fresh start.
     */
    private boolean needsInitialLoad;
    private boolean retainingConfiguration;
    /**
     * -1 means the theme has not been resolved yet; onCreate asks ActionBarUtil for it once and
     * later calls reuse the value.
     */
    int themeId = -1;
    private CacheServiceConnector pendingLoadTask;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * A single Toast reused by showStatusToast, so repeated shuffle or repeat toggles replace the
     * visible message rather than lining up separate toasts.
     */
    private Toast statusToast = null;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop; onServiceConnected sets
     * serviceBound but leaves this flag set.
     */
    private boolean serviceBindPending = false;
    /**
     * Feature switches for the context menu entries and the share action; all start true and are
     * only read in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Toggled on each blinker run, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Handlers check it for
     * null before sending intents, since clicks and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created along with the activity, so runnables posted to it run on the UI thread; it is used
     * to show toasts and remove dialogs after the current callback returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder whose service is an AudioService, or these casts
            // throw.
            audioService = (AudioService)((ServiceBinder)binder).getService();
            serviceBound = true;
            updatePlaybackUi();
            // Restores the paused blink when binding to a service that is already paused;
            // otherwise the blink starts only when a Paused broadcast arrives.
            if(audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
                blinker.start();
            if(playlist != null && audioService != null)
            {
                // Three outcomes. A service with no playlist or an empty one takes this screen's
                // playlist. A service holding a playlist with the same items keeps it, and this
                // screen and its adapter switch to that instance so both sides share one object. A
                // service playing a different playlist is left alone.
                Playlist oldPlaylist = audioService.getPlaylist();
                if(oldPlaylist == null || oldPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.syncState();
                    audioService.setAutoResume(false);
                } else
                if(playlist.hasSameItems(oldPlaylist))
                {
                    playlist = oldPlaylist;
                    audioService.syncState();
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(oldPlaylist);
                }
                // needsInitialLoad is true only after a fresh create with no saved bundle. The
                // first track is played once, and the flag is cleared so a rebind or rotation does
                // not restart playback. As in refreshList, only a stopped service, or one paused on
                // another playlist, is started.
                if(needsInitialLoad)
                {
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        playTrack(0);
                    needsInitialLoad = false;
                }
            }
            // The indicators read the saved preferences, so they show the right modes even while
            // the playlist is still null.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }

    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
            cacheServiceBound = true;
            // Right after binding, asks the cache service for the item named by this screen's
            // cache file name.
            cacheService.requestItem("Audio56313_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingLoadTask = null;
        }
    };
    /**
     * The item whose info dialog 3 is fetching. It is saved in the bundle, so after recreation
     * onPrepareDialog can start the fetch again for the restored dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata loader; it is cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader trackInfoTask;
    // Makes the current time text blink while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        // Each run shows or hides the time text according to blinkVisible and then inverts it, so
        // successive runs alternate. A null view skips the run and leaves the flag unchanged.
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Pulls the position from the service and shows it on the seek bar and time text. The bar's
     * max is set to the duration in updatePlaybackUi, so position and max share one scale.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if(audioService != null && progressBar != null)
            {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none to give; the text then falls back to
                // 0:00.
                if(seekPosition != -1)
                {
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else
                {
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                // Reschedules itself one second later only while the service is playing; a pause
                // or stop ends the chain, and updatePlaybackUi starts a new one.
                if(audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the view, wires controls and the action bar, restores saved state, then gets the
     * playlist in one of three ways depending on the playlist manager's status and on whether the
     * tracks need expanding.
     */
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // setLayoutResource has to be called before inflate. Layouts without this stub skip the
        // control setup here, and an inflation that gives no view hides the stub.
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if(view == null)
                stub.setVisibility(View.GONE);
            else
            {
                TextView textView = (TextView)view.findViewById(R.id.track_title);
                if(textView != null)
                    try
                    {
                        // A parse failure leaves the layout's own colour; the empty catch keeps a
                        // bad colour string from stopping onCreate.
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch(IllegalArgumentException _ex) { }
            }
        }
        // The buttons may already be cached in fields. Each listener is attached only when the
        // view exists, so layouts that omit some controls still work.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton)findViewById(R.id.next);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);
        View indicatorBox = findViewById(R.id.indicator_shuffle_box);
        if(indicatorBox != null)
            indicatorBox.setOnClickListener(this);
        indicatorBox = findViewById(R.id.indicator_repeat_box);
        if(indicatorBox != null)
            indicatorBox.setOnClickListener(this);
        // A theme id restored or set earlier is kept; only -1 triggers the lookup.
        if(themeId == -1)
            themeId = ActionBarUtil.getThemeId(this);
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null)
        {
            ActionBarUtil.setLogo(actionbar, false, actionBarHelper.getLogo(this, "list"));
            ActionBarUtil.applyTheme(this, actionbar, themeId);
        }
        ListView listview = getListView();
        registerForContextMenu(listview);
        View frosting = findViewById(R.id.background_frosting);
        // An ARGB colour: alpha 0x7F makes the grey 0x333333 about half transparent over whatever
        // is drawn behind it.
        if(frosting != null)
            frosting.setBackgroundColor(0x7F333333);
        // True when the saved state had the info dialog open or a fetch in progress. An expandable
        // playlist is then loaded with a max age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if(bundle != null)
        {
            restoringTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // A saved pending item means the metadata fetch was still running when the state was
            // saved.
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // A null bundle marks a fresh start, the only case in which the first track is played
        // automatically.
        needsInitialLoad = bundle == null;
        // If the playlist manager is idle, a plain playlist is built here from the resource arrays
        // and shown at once, and an expandable one is requested from the saved file. If the
        // manager is busy, this screen waits for its broadcast and only restores the refresh menu
        // and spinner state.
        if(!Audio56313_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio56313_track_types, R.array.Audio56313_track_files);
            if(!playlistIsExpandable)
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Built synchronously with the saved shuffle and repeat modes and this class name
                // as owner; refreshList then creates or updates the adapter.
                playlist = builder.setName("Audio56313/playlist_443083_378700_56313").addTracks(this, R.array.Audio56313_track_files, R.array.Audio56313_track_titles, R.array.Audio56313_track_descriptions, R.array.Audio56313_track_types).setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                refreshList(listview);
            } else
            {
                needRefreshAction = true;
                // One day is passed as MAX_AGE_MILLISECS.
                loadPlaylist(restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
        } else
        {
            // After recreation the bundle has already restored playlistIsExpandable and
            // needRefreshAction, so they are recomputed only on a fresh start.
            if(bundle == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio56313_track_types, R.array.Audio56313_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if(Audio56313_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Both trackers receive the same lifecycle calls from each callback of this activity; they
        // are called after the content view is set because the tracker is handed the content
        // layout.
        ActivityLifecycleTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        ActivityAnalytics.onCreate(this);
        WindowManager windowmanager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
    }

    protected void onStart()
    {
        super.onStart();
        ActivityLifecycleTracker.onStart(this);
        ActionBarUtil.applyTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags prevent a second bind while the first connection callback is still
        // outstanding. onStop clears them. With BIND_AUTO_CREATE the service is created
        // if it is not running.
        if(!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            // The service class is named explicitly, and the START action carries player type 0.
            Intent intent = new Intent("com.mivorio.dev378700.app443083.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app443083.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls all three, so registrations stay paired with onStart and onStop.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev378700.app443083.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev378700.app443083.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev378700.app443083.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev378700.app443083.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev378700.app443083.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev378700.app443083.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev378700.app443083.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        // Refreshes the controls for any service already known. Before the first bind completes,
        // audioService is null and the seek bar is disabled.
        updatePlaybackUi();
    }

    protected void onRestart()
    {
        super.onRestart();
        ActivityLifecycleTracker.onRestart();
        // When the screen returns from being stopped, an expanded playlist is expanded again and a
        // saved one is reloaded with a one-day limit; any other status changes nothing.
        if(playlistIsExpandable)
        {
            PlaylistStatus status = Audio56313_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    protected void onResume()
    {
        super.onResume();
        // listState is set only by onRestoreInstanceState or onSaveInstanceState, and is applied
        // once here after the list has its adapter.
        if(listState != null)
        {
            ListView listview = getListView();
            listview.onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycleTracker.onResume(this);
    }

    public void onBackPressed()
    {
        ActivityLifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    protected void onPause()
    {
        ActivityLifecycleTracker.onPause(this);
        super.onPause();
        // Stores the list position in preferences on each pause; refreshList reads it back when
        // the adapter is set again.
        saveListState();
        retainingConfiguration = false;
    }

    protected void onUserLeaveHint()
    {
    }

    protected void onStop()
    {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, so requests do not
        // overlap.
        if(playlistIsExpandable && !Audio56313_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is needed even when only a bind is pending, because bindService registered
        // the connection as soon as it was called.
        if(serviceBound || serviceBindPending)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping trackTitleView also makes the next updatePlaybackUi rewrite the title from the
        // service's now-playing text, since it does so only while this field is null.
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
        ActivityLifecycleTracker.onStop(this);
    }

    protected void onDestroy()
    {
        ActivityLifecycleTracker.onDestroy(this);
        super.onDestroy();
        // Cancels a metadata fetch still running so its callback does not try to show dialogs for
        // a destroyed activity.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // Clears both drawables of the background image so the view no longer holds them.
        if(backgroundImageView != null)
        {
            backgroundImageView.setImageDrawable(null);
            backgroundImageView.setBackgroundDrawable(null);
            backgroundImageView = null;
        }
    }

    public Object onRetainNonConfigurationInstance()
    {
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The list state is also kept in the field, so onResume can restore it when the activity
        // is not recreated.
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);
        // Written only when a fetch is pending; onCreate reads it back and treats a non-null value
        // as restoring track info.
        if(pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is open and its scroll view is
        // found; otherwise the last stored value is written.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        // Runs after onStart and before onResume, so onResume applies this state once the list has
        // been refilled.
        listState = bundle.getParcelable("listState");
    }

    private void expandPlaylist()
    {
        // Starts an expand in the playlist manager. A playlist built without tracks, carrying the
        // name and modes, goes through the static setLoadedPlaylist. The intent carries the
        // resource ids of the track arrays and the file to save to after expanding. The result
        // arrives at PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56313_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        Playlist expandedPlaylist = builder.setName("Audio56313/playlist_443083_378700_56313").setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        // The spinner appears only for a started expand; a builder returning null instead gives a
        // toast and a redraw of the current list.
        if(expandedPlaylist != null)
        {
            Audio56313_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
            intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56313_track_files);
            intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56313_track_titles);
            intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56313_track_descriptions);
            intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56313_track_types);
            intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", "Audio56313_playlist.json");
            intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    private void refreshList(ListView listview)
    {
        if(listview != null)
        {
            // The adapter is created once; later playlists are swapped into the same adapter so
            // the list keeps its view.
            if(getListAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio56313);
                setListAdapter(adapter);
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Restores the scroll saved by saveListState. For example, listIndex 12 and listTop
            // -30 put row 12 at the top with 30 pixels of it above the list's edge.
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                int index = sharedpreferences.getInt("listIndex", 0);
                int top = sharedpreferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // Handles the case where the service bound before the playlist existed; with no
            // service yet, onServiceConnected does this instead.
            if(needsInitialLoad && playlist != null && audioService != null)
            {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !currentPlaylist)
                    playTrack(0);
                needsInitialLoad = false;
            }
        }
    }

    private void playTrack(int index)
    {
        // Needs the list adapter to be set, because the item is read from the adapter rather than
        // from the playlist.
        if(playlist != null)
            playlist.setCurrentIndex(index);
        // Nothing is sent when the item is null or the service is not bound yet; the playlist
        // index has already been moved in that case.
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.syncState();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app443083.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes updatePlaybackUi rewrite the title from the service.
            trackTitleView = null;
            // startService alone gives no binder, so the same intent is used to bind when no
            // connection exists; otherwise the controls refresh at once.
            if(!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updatePlaybackUi();
            }
        }
    }

    protected void onListItemClick(ListView listview, View view, int index, long id)
    {
        // A negative sum is ignored; with positionOffset at 0 every row maps to its own index.
        int trackIndex = positionOffset + index;
        if(trackIndex >= 0)
            playTrack(trackIndex);
        super.onListItemClick(listview, view, index, id);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Applies the mode to the service, the local playlist and the indicator, then persists the
        // enum name under REPEAT_MODE in the preferences file that getRepeatMode reads.
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.setRepeatMode(repeatMode);
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode sees the new value as soon as this
                // returns. A null or empty message shows no toast.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showStatusToast(message);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist servicePlaylist;
        // The local playlist is reshuffled on each switch to SHUFFLE, even if it was already
        // shuffled.
        if(playlist != null)
        {
            playlist.setShuffleMode(shuffleMode);
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        // The service's playlist is reshuffled when there is no local playlist, or when
        // sharesShuffleOrder reports it does not already have the local one's order, so a list
        // shared with the service is not shuffled twice.
        if(servicePlaylist != null)
        {
            servicePlaylist.setShuffleMode(shuffleMode);
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesShuffleOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showStatusToast(message);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", MODE_PRIVATE);
        // Reads the name saved by setRepeatMode, defaulting to OFF. valueOf throws
        // IllegalArgumentException on an unknown name and does not return null, so the fallbacks
        // below run only when getSharedPreferences returns null.
        if(preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatMode == null)
            if(playlist != null)
                repeatMode = playlist.getRepeatMode();
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", MODE_PRIVATE);
        // Same scheme as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL; a stored
        // name that is not a ShuffleMode makes valueOf throw.
        if(preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(shuffleMode == null)
            if(playlist != null)
                shuffleMode = playlist.getShuffleMode();
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    private void saveListState()
    {
        SharedPreferences.Editor editor;
        ListView listview = getListView();
        // Stores the first visible row and its pixel offset. A list scrolled so row 5 is first
        // with 40 pixels hidden gives listIndex 5 and listTop -40, which refreshList passes back
        // to setSelectionFromTop.
        int index = listview.getFirstVisiblePosition();
        View view = listview.getChildAt(0);
        int top = view != null ? view.getTop() : 0;
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            editor = preferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // With a playlist, its state name and current index are stored too.
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getSupportMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item gets a ShareActionProvider holding the current track text, with its
        // history kept in share_history.xml.
        if(shareOptionEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                ShareActionProvider shareactionprovider = (ShareActionProvider)menuitem.getActionProvider();
                if(shareactionprovider != null)
                {
                    shareactionprovider.setShareHistoryFileName("share_history.xml");
                    shareactionprovider.setShareIntent(buildShareIntent());
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        menuinflater.inflate(R.menu.default_options_menu, menu);
        // Two menu resources are merged into one menu. Keeping the refresh item's reference lets a
        // spinner requested before the menu existed appear now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display, so the checked submenu entries follow the saved modes. Any
        // shuffle mode other than SEQUENTIAL checks the on entry.
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if(menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if(submenu != null)
            {
                int curMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(curMode);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if(submenu != null)
            {
                // Each switch branch overwrites the initial 0, and an unknown mode checks the off
                // entry.
                int curMode = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                case OFF:
                    curMode = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    curMode = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    curMode = R.id.repeat_mode_all;
                    break;

                default:
                    curMode = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedItem = submenu.findItem(curMode);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled = false;
        switch(menuitem.getItemId())
        {
        case R.id.stop:
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // Saves the scroll first so the rebuilt list can return to the same rows.
            saveListState();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;

        // Both shuffle items leave handled false, so after the mode is set the item is also passed
        // to ActionBarUtil.handleOptionsItem and then the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat changes require a local playlist; without one the item falls through
            // unhandled.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        // Short-circuit order: ActionBarUtil sees the item only if no case handled it, and the
        // superclass only if neither did.
        return handled || ActionBarUtil.handleOptionsItem(this, menuitem) || super.onOptionsItemSelected(menuitem);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True when the service holds a playlist that isSamePlaylist matches with this screen's.
        // Prev, next, the play buttons, the seek bar and AudioServiceReceiver use it to decide
        // whether service updates belong to this list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo)
    {
        super.onCreateContextMenu(menu, view, menuinfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuinfo;
        // Each added item uses its group id as the action code (1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info) and the list position as its item id;
        // onContextItemSelected adds positionOffset again to get the index.
        int pos = info.position + positionOffset;
        if(playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem audioItem = playlist.getItem(pos);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; hasPhoneService returns true when no
            // TelephonyManager is available.
            if(ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    public boolean onContextItemSelected(android.view.MenuItem menuitem)
    {
        boolean handled = false;
        // An item id of -1 carries no position and goes straight to the superclass.
        if(menuitem.getItemId() != -1)
        {
            int pos = menuitem.getItemId() + positionOffset;
            switch(menuitem.getGroupId())
            {
           // Groups 1 to 3 recheck their feature switch, then pass the playlist index and the
           // matching RingtoneManager type to setAsSound.
           case 1:
               if(ringtoneMenuEnabled)
                   setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
               break;

           case 2:
               if(notificationMenuEnabled)
                   setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
               break;

           case 3:
               if(alarmMenuEnabled)
                   setAsSound(pos, RingtoneManager.TYPE_ALARM);
               break;

           case 4:
               if(shareMenuEnabled)
               {
                   Intent shareIntent = null;
                   if(playlist != null)
                   {
                       AudioItem audioItem = playlist.getItem(pos);
                       if(audioItem != null)
                       {
                           // formatTrackTitle already wraps the text in listening_to; an empty
                           // result shares the app name instead.
                           String title = formatTrackTitle(audioItem);
                           if(title.length() == 0)
                               title = getString(R.string.listening_to, ActionBarUtil.getAppName(this, themeId));
                           shareIntent = new Intent("android.intent.action.SEND");
                           shareIntent.setType("text/plain");
                           shareIntent.putExtra("android.intent.extra.TEXT", title);
                       } else
                       {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                       }
                   } else
                   {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                   }
                   if(shareIntent != null)
                       startActivity(shareIntent);
               }
               break;

           case 6:
               if(playlist != null)
               {
                   AudioItem menuAudioItem = playlist.getItem(pos);
                   if(menuAudioItem != null)
                   {
                       menuAudioItem.getType().isLiveStream();
                       // Opens progress dialog 3; onPrepareDialog picks up pendingTrackItem and
                       // starts the loader.
                       pendingTrackItem = menuAudioItem;
                       showDialog(3);
                   }
               }
               break;

           case 11:
               if(playlist != null)
               {
                   AudioItem audioItem = playlist.getItem(pos);
                   // Live streams and non-downloadable items are skipped. The bound cache service
                   // is used when present, otherwise a DOWNLOAD intent starts AudioCacheService.
                   // The third download argument and the AUTOPLAY extra are true here and false in
                   // group 12.
                   if(audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
                       if(cacheService != null)
                       {
                           cacheService.download(audioItem.getUrl(), false, true);
                       } else
                       {
                           Intent downloadIntent = new Intent("com.mivorio.dev378700.app443083.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", audioItem.getUrl());
                           downloadIntent.putExtra("com.mivorio.dev378700.app443083.extra.AUTOPLAY", true);
                           startService(downloadIntent);
                       }
               }
               break;

           case 12:
               if(playlist != null)
               {
                   AudioItem audioItem = playlist.getItem(pos);
                   if(audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
                       if(cacheService != null)
                       {
                           cacheService.download(audioItem.getUrl(), false, false);
                       } else
                       {
                           Intent downloadIntent = new Intent("com.mivorio.dev378700.app443083.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", audioItem.getUrl());
                           downloadIntent.putExtra("com.mivorio.dev378700.app443083.extra.AUTOPLAY", false);
                           startService(downloadIntent);
                       }
               }
               break;

           case 13:
               // Cancelling a download needs the bound cache service; there is no intent fallback.
               if(playlist != null && cacheService != null)
               {
                   AudioItem audioItem = playlist.getItem(pos);
                   if(audioItem != null)
                       cacheService.cancelDownload(audioItem.getUrl());
               }
               break;

           case 14:
               playTrack(pos);
               break;

           case 15:
               playTrack(pos);
               break;

           case 16:
               // Pause applies only when the chosen row is the current track of the playlist the
               // service holds; group 17 uses the same test for stop.
               if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
               {
                   audioService.syncState();
                   audioService.setAutoResume(false);
                   Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                   startService(pauseIntent);
               }
               break;

           case 17:
               if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
               {
                   audioService.syncState();
                   audioService.setAutoResume(false);
                   Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                   startService(stopIntent);
               }
               break;

           case 18:
               if(audioService != null && playlist != null)
               {
                   // Restart from zero. For the current track the service seeks to 0; in either
                   // case the cached progress for the row's URL is reset when the cache service is
                   // bound. The list is redrawn unless neither step could run.
                   boolean pendingOp = true;
                   if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                   {
                       audioService.syncState();
                       audioService.setAutoResume(false);
                       audioService.seekTo(0);
                       if(cacheService != null)
                       {
                           String playlistUri = playlist.getUrlAt(pos);
                           cacheService.setProgress(playlistUri, 0);
                       }
                   } else
                   if(cacheService != null)
                   {
                       String playlistUri = playlist.getUrlAt(pos);
                       cacheService.setProgress(playlistUri, 0);
                   } else
                   {
                       pendingOp = false;
                   }
                   if(pendingOp)
                   {
                       BaseAdapter menuAdapter = (BaseAdapter)getListAdapter();
                       if(menuAdapter != null)
                           menuAdapter.notifyDataSetChanged();
                   }
               }
               break;

           case 19:
               if(playlist != null)
               {
                   // Deletes the cached copy through the bound service, or by a DELETE intent to
                   // AudioCacheService when not bound.
                   AudioItem deleteItem = playlist.getItem(pos);
                   if(deleteItem != null)
                       if(cacheService != null)
                       {
                           cacheService.deleteItem(deleteItem.getUrl());
                       } else
                       {
                           Intent intent = new Intent("com.mivorio.dev378700.app443083.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", deleteItem.getUrl());
                           startService(intent);
                       }
               }
               break;

           // Unknown groups return directly, which skips handled = true.
           default:
               return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Managed dialogs: 0 comes from DialogFactory, 2 is the track info view, and 3 is an
        // indeterminate progress shown while a loader runs. Dialog 2 is created once and refilled
        // in onPrepareDialog.
        if(id == 0)
        {
            dialog = DialogFactory.createDialog(this);
        } else
        {
            if(id == 2)
            {
                LayoutInflater layoutinflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = layoutinflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }

                }
).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }

                }
).create();
            } else
            {
                if(id == 3)
                {
                    ProgressDialog progressdialog = new ProgressDialog(this);
                    progressdialog.setMessage(getString(R.string.getting_track_info));
                    progressdialog.setIndeterminate(true);
                    progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog stops the loader and removes the
                            // dialog, so the next showDialog(3) creates a new one. Without a task
                            // set, nothing is undone.
                            if(trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    }
);
                    dialog = progressdialog;
                } else
                {
                    dialog = super.onCreateDialog(id);
                }
            }
        }
        return dialog;
    }

    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called before each showing of a managed dialog, including one restored after recreation,
        // so the content always matches the current fields.
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                // A missing or empty title shows the track_has_no_title string instead of hiding
                // the row.
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(title != null)
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title.setText(trackInfoTitle);
                    else
                        title.setText(getString(R.string.track_has_no_title));
                TextView tv = null;
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // An empty field hides its heading, its divider line and its text (GONE). The
                // same pattern repeats for album, year, shoutcast and description.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Only a non-empty description restores the scroll offset. The scrollTo is
                        // posted so it runs after the new text is laid out; before layout the
                        // content has no height to scroll into.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null)
                            scrollview.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            }
);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            // A final copy is needed because the error runnable below refers to the item after
            // pendingTrackItem has been cleared.
            final AudioItem pendingItem = pendingTrackItem;
            if(pendingItem != null)
            {
                // Live streams go to MetadataFetcher with the URL, assets are opened through the
                // AssetManager, and other items go to LocalTrackInfoLoader by URL. All three
                // report to a TrackInfoCallback for this item.
                if(pendingItem.getType().isLiveStream())
                {
                    pendingTrackItem = pendingItem;
                    TrackInfoCallback streamListener = new TrackInfoCallback(pendingItem);
                    MetadataFetcher metadataFetcher = new MetadataFetcher(streamListener);
                    trackInfoTask = metadataFetcher;
                    metadataFetcher.execute(new String[] {
                        pendingItem.getUrl()
                    });
                } else
                {
                    pendingTrackItem = pendingItem;
                    TrackInfoCallback listener = new TrackInfoCallback(pendingItem);
                    if(pendingItem.isAsset())
                    {
                        AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
                        trackInfoTask = loader;
                        try
                        {
                            String trackURI = pendingItem.getUrl();
                            String folderName = playlist.getFolder();
                            // Folder "music" and URL "a.mp3" give "music/a.mp3"; a null or empty
                            // folder uses the URL alone.
                            String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + trackURI : trackURI;
                            loader.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetPath)
                            });
                        }
                        catch(IOException ioexception)
                        {
                            // If openFd fails, for example for a missing asset, the task is
                            // dropped and the dialog removal and toast are posted, so they run
                            // after this prepare call returns.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio56313.this, getString(R.string.error_scanning_file, new Object[] {
                                            pendingItem.getTitle()
                                        }), Toast.LENGTH_LONG).show();
                                    }
                                }
);
                        }
                    } else
                    {
                        LocalTrackInfoLoader loader = new LocalTrackInfoLoader(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[] {
                            pendingItem.getUrl()
                        });
                    }
                }
            } else
            if(handler != null)
                handler.post(new Runnable()
                {
                    public final void run()
                    {
                        Toast.makeText(Audio56313.this, R.string.error_select_item, Toast.LENGTH_LONG).show();
                    }

                }
);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without a TelephonyManager count as having phone service; only PHONE_TYPE_NONE
        // returns false.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int position, int RingtoneType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage no
        // sound type can be set.
        String state = Environment.getExternalStorageState();
        if("mounted".equals(state))
        {
            AudioItem audioItem = null;
            if(playlist != null)
            {
                if(playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if(audioItem != null)
                {
                    // Checks in order: a valid index with an item, no live stream, and for a
                    // ringtone a phone service. Otherwise SetRingtoneService receives the item,
                    // the playlist folder and the RingtoneManager type.
                    if(audioItem.getType().isLiveStream())
                    {
                        String rintoneTypeName = getRingtoneTypeName(RingtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, new Object[] {
                            rintoneTypeName
                        });
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else
                    if(!hasPhoneService() && RingtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app443083.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev378700.app443083.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivorio.dev378700.app443083.SetRingtoneService.RINGTONE_TYPE", RingtoneType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            String rintoneTypeName = getRingtoneTypeName(RingtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, new Object[] {
                rintoneTypeName
            });
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        String typeName = null;
        // Only the three types setAsSound uses have names; any other int throws
        // IllegalArgumentException.
        switch(type)
        {
       case RingtoneManager.TYPE_RINGTONE:
           typeName = getString(R.string.ringtone);
           break;

       case RingtoneManager.TYPE_NOTIFICATION:
           typeName = getString(R.string.notification_sound);
           break;

       case RingtoneManager.TYPE_ALARM:
           typeName = getString(R.string.alarm_sound);
           break;

       default:
           throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(type).toString());
        }
        return typeName;
    }

    private Intent buildShareIntent()
    {
        Intent intent = null;
        String title = "";
        // Before the service has a prepared track, the text comes from the playlist's current item
        // through formatTrackTitle. After that it comes from the service's now-playing text,
        // followed by the URL for a remote item.
        if(audioService == null || !audioService.isPrepared())
        {
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem audioItem = playlist.getCurrentItem();
                title = formatTrackTitle(audioItem);
            }
        } else
        {
            String nowPlayingText = audioService.getNowPlayingText();
            // The no_track placeholder is not shared as a title.
            if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                title = getString(R.string.listening_to, new Object[] {
                    nowPlayingText
                });
            AudioItem currentItem = audioService.getCurrentItem();
            // A remote current item adds its URL after a space, for example listening_to with "X"
            // followed by " " and the URL; with no now-playing text the URL stands alone.
            if(currentItem != null && currentItem.isRemote())
            {
                if(title.length() > 0)
                    title = (new StringBuilder(String.valueOf(title))).append(" ").toString();
                title = (new StringBuilder(String.valueOf(title))).append(currentItem.getUrl()).toString();
            }
        }
        // If nothing above produced text, the app name is wrapped in listening_to so the share
        // text is never empty.
        if(title.length() == 0)
            title = getString(R.string.listening_to, new Object[] {
                ActionBarUtil.getAppName(this, themeId)
            });
        intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", title);
        return intent;
    }

    /**
     * Example: title "Song", no album, artist "Band", year "2001" gives "Song (Band, 2001)". The
     * URI follows after a space when the item allows it. With no title, the URI alone is used. A
     * non-empty result is wrapped in listening_to; with neither title nor URI it is empty.
     */
    private String formatTrackTitle(AudioItem audioItem)
    {
        String title;
        if(audioItem != null)
        {
            title = audioItem.getTitle();
            // With no title, the URL is used alone, with no album details and no second URL
            // appended.
            if(title == null || title.length() <= 0)
            {
                title = audioItem.getUrl();
                if(title == null || title.length() <= 0)
                    title = "";
                else
                    title = audioItem.getUrl();
            } else
            {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Separators go only between present parts, so album "A" and year "1999" give
                // "Song (A, 1999)".
                if(hasAlbum || hasArtist || hasYear)
                {
                    title = (new StringBuilder(String.valueOf(title))).append(" (").toString();
                    if(hasAlbum)
                    {
                        title = (new StringBuilder(String.valueOf(title))).append(album).toString();
                        if(hasArtist)
                            title = (new StringBuilder(String.valueOf(title))).append(", ").append(artist).toString();
                        if(hasYear)
                            title = (new StringBuilder(String.valueOf(title))).append(", ").append(year).toString();
                    } else
                    if(hasArtist)
                    {
                        title = (new StringBuilder(String.valueOf(title))).append(artist).toString();
                        if(hasYear)
                            title = (new StringBuilder(String.valueOf(title))).append(", ").append(year).toString();
                    } else
                    if(hasYear)
                        title = (new StringBuilder(String.valueOf(title))).append(year).toString();
                    title = (new StringBuilder(String.valueOf(title))).append(")").toString();
                }
                // For remote items the URL follows after a space, for example "Song (A) " followed
                // by the URL.
                if(audioItem.isRemote())
                {
                    if(title.length() > 0)
                        title = (new StringBuilder(String.valueOf(title))).append(" ").toString();
                    title = (new StringBuilder(String.valueOf(title))).append(audioItem.getUrl()).toString();
                }
            }
        } else
        {
            title = "";
        }
        // Callers receive wrapped text: buildShareIntent uses it directly, and the share case in
        // onContextItemSelected substitutes the app name only when it is empty.
        return title.length() > 0 ? getString(R.string.listening_to, new Object[] {
            title
        }) : "";
    }

    public void onClick(View view)
    {
        // The indicator boxes toggle and persist the modes; the other ids act only when the
        // service is bound or a playlist exists.
        if(view != null)
        {
            int viewId = view.getId();
            if(viewId == R.id.play)
            {
                if(audioService != null)
                {
                    // Play first hands the service this screen's playlist, replacing whatever it
                    // held, and asks for the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.syncState();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if(playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    playIntent.putExtra("com.mivorio.dev378700.app443083.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev378700.app443083.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else
            if(viewId == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else
            if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else
            if(viewId == R.id.prev)
            {
                // When the service plays another playlist or none, prev and next only move this
                // playlist's cursor and redraw the rows, without starting playback.
                if(isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else
                if(playlist != null)
                {
                    playlist.previous();
                    BaseAdapter audioAdapter = (BaseAdapter)getListAdapter();
                    if(audioAdapter != null)
                        audioAdapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(viewId == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    BaseAdapter audioAdapter = (BaseAdapter)getListAdapter();
                    if(audioAdapter != null)
                        audioAdapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(viewId == R.id.indicator_shuffle_box)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a status toast for the
                // new state.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if(viewId == R.id.indicator_repeat_box)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode)
                {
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
    }

    private void showRefreshProgress()
    {
        // Without the menu item yet, the request is remembered and applied later by
        // onCreateOptionsMenu.
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        // The pending request is also dropped, so a menu built after this call shows no spinner.
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // The seek bar is enabled only while the service plays this screen's playlist; otherwise
        // it is disabled and the times and buttons are left as they are.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if(progressBar != null)
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    // Setting the max to the duration lets position values go straight into
                    // setProgress.
                    progressBar.setMax(audioService.getDuration());
                    // The title is rewritten from the service only after the title view was
                    // dropped, as in onStop and playTrack.
                    if(trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getCurrentPosition();
                    if(seekPosition != -1)
                    {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else
                    {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-per-second progress chain while playing; a paused or stopped
                    // track shows a still position.
                    if(audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    progressBar.setProgress(0);
                }
                // The listener is set again on each call. Only changes made by the user seek, and
                // only while this playlist is the service's; the time text follows the drag in
                // either case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                }
);
                updatePlayButtons(audioService.isPlaying());
            } else
            {
                progressBar.setEnabled(false);
            }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager to load the saved JSON file, with the max age in milliseconds.
        // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an
        // expand.
        Intent intent = new Intent("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.action.LOAD", null, this, Audio56313_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", "Audio56313_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.action.SAVE", null, this, Audio56313_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", "Audio56313_playlist.json");
        // The playlist goes through the manager's static slot, not the intent, so it has to be set
        // before startService.
        Audio56313_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null)
            {
                // Must run before the matches and isSamePlaylist checks below, which depend
                // on it.
                Playlist.prepareComparison();
                // When the service's playlist does not match the current local one but is the same
                // playlist as the new one, the service's current track is found in the new list.
                // Its old index is kept if that slot still holds the service's item; otherwise the
                // item is searched for, then its URL.
                if(!oldPlaylist.matches(playlist))
                {
                    // A service playing a different playlist keeps it; returning here skips the
                    // setPlaylist below.
                    if(!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // For example, if the old index 3 no longer holds the service's item and that
                    // item sits at 5 in the new list, the new list's current index becomes 5; an
                    // index that is not valid is not applied.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if(oldIndex == -1 || !AudioItem.areEqual(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if(currentTrack != null)
                        {
                            oldIndex = newPlaylist.indexOf(currentTrack);
                            if(oldIndex == -1)
                                oldIndex = newPlaylist.indexOfUrl(currentTrack.getUrl());
                        } else
                        {
                            oldIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(oldIndex))
                        newPlaylist.setCurrentIndex(oldIndex);
                }
                // The playback state is copied whenever the service already had a playlist, and
                // then the new playlist replaces the service's.
                newPlaylist.setState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncState();
        }
    }

    private boolean hasCachedFile(String uri)
    {
        // True only when the cache service is bound and a file exists at the path it gives for a
        // non-empty URI.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private void updatePlayButtons(boolean playing)
    {
        // Pause shows only when the caller reports playing and the service plays this screen's
        // playlist; otherwise play shows. Exactly one of the two is visible when both exist.
        if(playing && isPlayingCurrentPlaylist())
            playing = true;
        else
            playing = false;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null)
        {
            // Any mode other than SHUFFLE shows the off icon; updateRepeatIndicator likewise falls
            // back to the off icon.
            switch(shuffleMode)
            {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;

            case SHUFFLE:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;

            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIcon != null)
        {
            switch(repeatMode)
            {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    private void showStatusToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // The toast is created once with empty text and reused, so a new message replaces the
            // one on screen.
            if(statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText)
    {
        // The time views are looked up on first use and cached; a layout without them leaves these
        // calls silent.
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setCurrentTimeText(String timeText)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is missing, so the text is still saved with
        // the bundle.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Receives the loader's result for one item. It clears the pending state and removes dialog 3
     * first, so a new request can start, then either fills the info fields and shows dialog 2 or
     * posts a no_metadata_found toast naming the item.
     */
    private final class TrackInfoCallback implements TrackInfoListener
    {
        private final AudioItem item;

        TrackInfoCallback(AudioItem item)
        {
            this.item = item;
        }

        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Cleared before showDialog(2), so a later save does not record a fetch that has
            // finished.
            pendingTrackItem = null;
            trackInfoTask = null;
            removeDialog(3);
            if(trackinfo != null)
            {
                trackInfoTitle = trackinfo.getTitle();
                trackInfoAlbum = trackinfo.getAlbum();
                trackInfoArtist = trackinfo.getArtist();
                trackInfoYear = trackinfo.getYear();
                // The genre is stored in the shoutcast field and shown in the shoutcast rows.
                trackInfoShoutcast = trackinfo.getGenre();
                trackInfoDescription = trackinfo.getDescription();
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            } else
            if(handler != null)
            {
                handler.post(new Runnable()
                {
                    public final void run()
                    {
                        Toast.makeText(Audio56313.this, getString(R.string.no_metadata_found, new Object[] {
                            item.getTitle()
                        }), Toast.LENGTH_LONG).show();
                    }
                }
);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Audio56313 activity;

        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another list's playback does not touch these controls.
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

            if (!playingCurrentPlaylist) return;

            if ("com.mivorio.dev378700.app443083.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app443083.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the title and the pause button early, stops the blink with
                    // the time visible, and resets the position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) { blinker.start(); }
                    }
                    break;

                    case Stopped: {
                        // The seek bar is looked up again because onStop may have dropped it. A
                        // title other than no_track is blanked.
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change, whatever the state.
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app443083.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates are skipped until updatePlaybackUi has found the seek bar again.
                if (progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app443083.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev378700.app443083.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, real text is replaced
                // by an empty title unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if (!"com.mivorio.dev378700.app443083.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev378700.app443083.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED takes no action; only ERROR puts its message in the title, and a
                // null message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache entries with the files on disk and
     * with playback. Complete marks without a file, or with caching off, are reset; queued items
     * download when auto-download is on; stale PLAYING or STREAMING marks become STOPPED; and the
     * playing track gets STREAMING, PLAYING or PAUSED. The result says whether a status changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio56313 activity;

        protected final Object doInBackground(Object[] params) {
            boolean statusChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean queueingEnabled = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playingCurrentTrackList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingCurrentTrackList is false,
                    // so the checks below count no row as playing, whatever isSameTrack returns.
                    AudioItem playingAudio = playingCurrentTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    statusChanged = false;

                    // The loop also ends early once the task is cancelled, as onStop does.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUrl();
                            boolean isPlayingAudio = item.isSameTrack(playingAudio);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A complete mark stays only when caching is enabled and the file
                                // exists; with caching off every complete entry is marked
                                // incomplete.
                                if (cacheItem.isComplete() && !(cachingEnabled && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setCompleted(uri, false);
                                    statusChanged = true;
                                }

                                CacheItem.Status itemStatus = cacheItem.getStatus();
                                // Auto-download starts queued downloadable items that are not live
                                // streams; starting them does not set statusChanged.
                                if (queueingEnabled && itemStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.getType().isLiveStream()) {
                                        activity.cacheService.download(item.getUrl(), false, false);
                                    }
                                } else if ((itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING)
                                        && (!playingCurrentTrackList || !isPlayingAudio)) {
                                    // A PLAYING or STREAMING mark left on any row other than the
                                    // playing track is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    statusChanged = true;
                                }
                            }

                            // The playing row is marked by the service's state; a stopped service
                            // leaves its mark unchanged.
                            if (playingCurrentTrackList && isPlayingAudio) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        statusChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        statusChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the complete marks are checked.
                    int playlistSize = activity.playlist.size();
                    statusChanged = false;

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUrl();
                            if (activity.cacheService.contains(uri) && activity.cacheService.getCacheItem(uri).isComplete()
                                    && !(cachingEnabled && activity.hasCachedFile(uri))) {
                                activity.cacheService.setCompleted(uri, false);
                                statusChanged = true;
                            }
                        }
                    }
                }
            } else {
                statusChanged = false;
            }
            return Boolean.valueOf(statusChanged);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            Boolean isUpdated = (Boolean) result;

            // A cancelled task, or one that changed nothing, does not redraw the list.
            if (!isCancelled() && isUpdated.booleanValue()) {
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev378700.app443083.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev378700.app443083.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles results of the load, expand and save requests started by loadPlaylist,
     * expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is swapped: the service is given the new list only
                // if it had none or had this screen's old one.
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio56313_PlaylistManager.getLoadedPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(newRepeatMode);
                    playlist.setShuffleMode(newShuffleMode);
                    // The service's track and state are carried into the new list before the
                    // adapter is repointed, so the list shows the right current row.
                    syncPlaylistWithService(playlist);
                    refreshList(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back straight away through savePlaylist; an
                    // expanded one was already saved, since the expand intent asked for that.
                    savePlaylist();
                    if(handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.syncState();
                    }
                    updatePlaybackUi();
                    // Restores the paused blink when the service is paused on this playlist.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
                        blinker.start();
                }
            } else
            if("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if("com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio56313_PlaylistManager.getLoadedPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncPlaylistWithService(playlist);
                    refreshList(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.syncState();
                    }
                }
                // The spinner is hidden even when no expanded playlist is available.
                hideRefreshProgress();
            } else
            if(!"com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev378700.app443083.Audio56313.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PLAYLIST_SAVED needs no action. An ERROR carries a status name; only
                // ERROR_EXPANDING has a reaction, hiding the spinner, and valueOf throws on an
                // unknown name.
                String status = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

}
