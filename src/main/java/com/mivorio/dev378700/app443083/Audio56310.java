/*
 * Shows a fixed list of tracks in a ListView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays or, when Playlist.isExpandable says so, loaded or expanded in the
 * background by Audio56310_PlaylistManager, which reports back through broadcasts that
 * PlaylistManagerReceiver turns into the playlist field. That field and audioService are the
 * shared state that nearly every method consults, and isPlayingCurrentPlaylist() decides whether
 * service events and controls apply to this screen. onStart binds the service and registers three
 * receivers, and onStop undoes each of these and saves the playlist. Track details come from
 * background loaders behind a progress dialog and are shown in a second dialog that survives
 * rotation through the instance-state bundle.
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
import java.util.Map;

/**
 * Serves as its own click listener, so a single onClick dispatches every transport button and
 * indicator by view id.
 */
public class Audio56310 extends SherlockListActivity
	implements View.OnClickListener {

	private static boolean initialized = true;
	/**
	 * Static, so one resolver is shared by every instance; onCreate asks it for the logo with the
	 * key "list".
	 */
	private static ActionBarUtil.LogoResolver themeHelper = new ActionBarUtil.LogoResolver();

	/**
	 * True only when the activity was created without saved state. Whichever of refreshList or
	 * onServiceConnected first has both a playlist and a service makes the auto-play decision and
	 * clears this flag, so track 0 is queued at most once per fresh launch.
	 */
	private boolean initialLoad;
	private boolean retainingConfig;
	/**
	 * Scroll state of the list, taken from the bundle in onRestoreInstanceState and applied once
	 * in onResume, then cleared so a later resume doesn't jump back.
	 */
	private Parcelable listState;
	/**
	 * The refresh action item. It is null before the options menu is built or when the refresh
	 * entry was removed, and showRefreshProgress then falls back to startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made while refreshItem was still null; onCreateOptionsMenu honours
	 * it, and it is kept in the bundle across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * Added to a list position to get a playlist index in onListItemClick and in the context menu
	 * handlers.
	 */
	private int listOffset;
	/**
	 * The playlist this screen shows. It may be replaced by the service's own instance or by one
	 * the playlist manager delivers, so code compares it with isSamePlaylist rather than by
	 * reference.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy; most actions do nothing while it is
	 * null.
	 */
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Consulted by the context-menu cache actions and by CacheSyncTask; when it is null, those
	 * actions fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * Cancelled and dropped in onStop so its background loop stops at the next isCancelled check.
	 */
	private CacheSyncTask cacheStateTask;
	private CacheServiceConnector cacheTask;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Dropped in onStop and looked up again by updateSeekBar and resetSeekBar; progressUpdater
	 * stops rescheduling itself while it is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle. It is stored in the bundle, and the receiver compares it
	 * with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * View inflated for TRACK_INFO_DIALOG. It is filled in onPrepareDialog and read in
	 * onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text, saved while the dialog is shown and reapplied after
	 * the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * Track info texts filled by a loader listener and kept in the bundle, so the info dialog can
	 * be rebuilt with the same content after rotation; an empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched. Non-null means a fetch is pending; it is saved as
	 * "GettingTrackInfo", and its presence on restore keeps maxAge at 0 in onCreate.
	 */
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	/**
	 * -1 means not yet resolved; onCreate fills it once from ActionBarUtil.
	 */
	int themeId = -1;
	/**
	 * The running loader, kept so onDestroy or cancelling the progress dialog can cancel it;
	 * listeners set it back to null when they finish.
	 */
	TrackInfoLoader trackInfoTask;
	
	/**
	 * Managed-dialog ids for showDialog and removeDialog; id 0 is handled separately by
	 * DialogFactory in onCreateDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * One file name shared by the load, save and expand intents, so all three act on the same
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio56310_playlist.json";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev378700.app443083.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * A single Toast reused by showToast, so each new message replaces the text of the same toast.
	 */
	private Toast toast = null;
	/**
	 * audioBound turns true on connection; bindPending marks a bindService call already made.
	 * Together they stop onStart from binding twice and tell onStop that unbindService is needed.
	 */
	private boolean audioBound = false;
	private boolean cacheBound;
	private boolean bindPending = false;
	/**
	 * Gates for the context menu entries and the share action; all start true and are read in
	 * onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the paused-time blink; each run of the blink runnable flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is being constructed, so posted runnables run on that thread, the
	 * UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Builds the screen, wires the controls, restores dialog and refresh state from the bundle and
	 * then picks one of three playlist paths: wait for a background job already running, ask the
	 * manager to load a saved file, or build the list right away from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Inflate the music controls
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		
		// The stub is optional in the layout; without it the controls are simply absent and later
		// lookups return null.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated layout keeps the id given by its own root.
			musicControls.setInflatedId(View.NO_ID);
			View controlsView = musicControls.inflate();
			
			if (controlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
			else {
				TextView trackTitleText = (TextView) controlsView.findViewById(R.id.track_title);
			
				if (trackTitleText != null) {
					try {
						// A parse failure is swallowed, so the title keeps the colour the layout
						// gives it.
						trackTitleText.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// Caches the play and pause buttons; updatePlayPauseButtons reuses these references and
		// looks them up only when they are null.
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

		View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
		
		if ((indicatorShuffleBox != null)) {
			indicatorShuffleBox.setOnClickListener(this);
		}

		View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);

		if (indicatorRepeatBox != null) {
			indicatorRepeatBox.setOnClickListener(this);
		}

		// Resolved once; a recreated activity starts again at -1 and resolves it anew.
		if (themeId == -1) {
			themeId = ActionBarUtil.getThemeId(this);
		}
		final ActionBar ab = getSupportActionBar();

		if (ab != null) {
			ActionBarUtil.setLogo(ab, false, themeHelper.getLogo(this, "list"));
			ActionBarUtil.applyTheme(this, ab, themeId);
		}

		ListView listView = getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		boolean showTrackInfo = false;
		
		if (savedInstanceState != null) {
			// Restore the track info dialog state and the status text
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was pending at save time still needs its progress dialog, which the
			// system restores; this also keeps maxAge at 0 below.
			if (trackInfoItem != null) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Rewrites the saved title into the freshly inflated title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Example: first launch gives true, so track 0 may be queued; after rotation the bundle is
		// non-null, giving false, and playback is left alone.
		initialLoad = (savedInstanceState == null);

		if (Audio56310_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist is loading or expanding in background
			if (savedInstanceState == null) {
				// Computed only on a fresh start, because after rotation the bundle already
				// supplied both flags.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio56310_track_types, R.array.Audio56310_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A plain load shows no spinner; only expansion does.
			if (Audio56310_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio56310_track_types, R.array.Audio56310_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a saved playlist up to one day old unless track info is being shown
				long maxAge = 0L;
			
				// Example: a fresh launch with no info dialog sends DAY_IN_MILLIS, 86,400,000 ms;
				// a restore with a pending or visible info dialog sends 0.
				if (!showingTrackInfo && !showTrackInfo) {
					// Otherwise maxAge stays 0.
					maxAge = DateUtils.DAY_IN_MILLIS;
				}

				loadPlaylist(maxAge);
			}
			else {
				// This name must match the one expandPlaylist uses, so both paths produce the same
				// named playlist.
				String playlistKey = "Audio56310/playlist_443083_378700_56310";
						
				// The shuffle and repeat modes come from shared preferences, so the list opens in
				// the modes the user last chose.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this)
					.setName(playlistKey)
					.addTracks(
						this,
						R.array.Audio56310_track_files, R.array.Audio56310_track_titles,
						R.array.Audio56310_track_descriptions, R.array.Audio56310_track_types
					)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setShuffleMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName());

				playlist = builder.build();
				// Installs the adapter and may queue track 0; with the service not yet connected,
				// that decision waits for onServiceConnected.
				refreshList(listView);
			}
		}

		// Volume keys pressed on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityAnalytics.onCreate(this);

		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
    }

	// Makes the current time blink while playback is paused
	private BlinkController controller = new BlinkController(new Runnable() {
		// Runs on each tick from BlinkController. Because blinkOn starts false, the first tick
		// hides the time, the next shows it, and so on.
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms only while the
	 * service is playing, so the loop ends on its own after a pause or stop, or once onStop has
	 * nulled seekBar. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
	
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reads the play mode preference, binds to the audio service unless already bound or binding,
	 * registers the three broadcast receivers once each and refreshes the seek bar. Each step here
	 * is undone in onStop.
	 */
	@Override
	protected void onStart() {		
		super.onStart();

		ActivityLifecycleTracker.onStart(this);
		ActionBarUtil.applyTheme(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// bindPending is set before bindService, so a second onStart arriving before the
		// connection callback doesn't bind again.
		if (!audioBound && !bindPending) {
			bindPending = true;

			// Bind to the audio service, creating it if needed
			Intent intent = new Intent("com.mivorio.dev378700.app443083.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev378700.app443083.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
		}

		// Each receiver field doubles as a registered flag: non-null means registered, and onStop
		// unregisters it and sets it back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app443083.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev378700.app443083.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev378700.app443083.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev378700.app443083.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev378700.app443083.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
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

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Disables the seek bar until the service connects, since audioService is still null or
		// not yet on this playlist.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		ActivityLifecycleTracker.onRestart();

		// Only expandable playlists are managed in the background. EXPANDED starts a new
		// expansion. SAVED reloads the file and accepts a copy up to one day old.
		if (playlistExpandable) {
			PlaylistStatus status = Audio56310_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {		
		super.onResume();

		// Applied here rather than in onRestoreInstanceState because the adapter may only be
		// installed after onCreate finishes.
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

	@Override
	protected void onPause() {
		ActivityLifecycleTracker.onPause(this);
		super.onPause();
		// Writes the scroll position and playback index, which refreshList reads back on the next
		// build of the list.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stops background work and releases everything onStart acquired. The playlist is saved only
	 * when expandable and when the manager isn't already saving or expanding.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio56310_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinds even while the bind is only pending, because bindService has already been called
		// by then.
		if (audioBound || bindPending) {
			// Unbind from the audio service
			unbindService(audioConnection);
			audioBound = false;
			bindPending = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping these makes updateSeekBar look up the seek bar again and rewrite the title on
		// the next start.
		trackTitleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so a spinner isn't shown again when the menu is
		// rebuilt.
		hideRefreshProgress();
		ActivityLifecycleTracker.onStop(this);
	}

	/**
	 * Cancels a pending track info fetch so its listener can't show dialogs on a finished
	 * activity, and clears the album art drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleTracker.onDestroy(this);
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		this.audioService = null;
		
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();		
	}

	/**
	 * Saves list scroll, dialog content and refresh flags under the same keys onCreate reads;
	 * renaming a key on one side alone loses that value after rotation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the info dialog is up; otherwise the last stored
		// trackInfoScrollY is not written.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * On connection, it reconciles this screen's playlist with the service's: an empty service
	 * receives ours, and a service holding the same items hands us its instance. A service playing
	 * a different list is left alone. It then makes the first-launch auto-play decision and
	 * updates the indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).getService();
			audioBound = true;
			updateSeekBar();

			// A service that is already paused starts the blinking time at once.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}	
		
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or missing service playlist takes ours, with auto-resume turned off.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.syncState();
					audioService.setAutoResume(false);
				}
				else if (playlist.hasSameItems(servicePlaylist)) {
					// Use most recent instance of playlist for comparisons with audio service
					playlist = servicePlaylist;
					audioService.syncState();
					audioService.setAutoResume(false);
					PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();

					if (listAdapter != null) {
						listAdapter.setPlaylist(servicePlaylist);
					}
				}

				if (initialLoad) {
					// As in refreshList: only when stopped, or paused on another playlist.
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
					) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	/**
	 * Keeps the cache service for the context actions and CacheSyncTask; disconnection clears both
	 * the bound flag and cacheTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			cacheService.requestItem("Audio56310_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Asks the playlist manager to fill a new, empty named playlist from the resource arrays and
	 * save it afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio56310_PlaylistManager.class);
		String playlistKey = "Audio56310/playlist_443083_378700_56310";
		Playlist newPlaylist = new Playlist.PlaylistExpander(this)
			.setName(playlistKey)
			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
			.setShuffleMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();

		// The empty playlist is registered with the manager before the intent starts, so the
		// manager has a target to fill; if the builder returns null, the current list is redrawn
		// and nothing is started.
		if (newPlaylist != null) {
			Audio56310_PlaylistManager.setCurrentPlaylist(newPlaylist);
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
			return;
		}

		intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56310_track_files);
		intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56310_track_titles);
		intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56310_track_descriptions);
		intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56310_track_types);
		intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The adapter is created once and then given each new playlist. The scroll position comes from
	 * listIndex and listTop, written by savePlaybackState. On the first load, track 0 is queued
	 * when the service is stopped, or is paused on another playlist.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio56310));
			}
			else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();

				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

			// getPreferences is private to this activity, the same store savePlaybackState writes
			// listIndex and listTop to.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			if (initialLoad && (playlist != null) && (audioService != null)) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingThisPlaylist)
				) {
					playTrack(0);
				}

				initialLoad = false;
			}
		}
	}

	/**
	 * Moves the playlist cursor to index, hands the playlist to the service and starts playback of
	 * that index with an intent. The row item is read from the list adapter, so the adapter must
	 * already be installed and its positions must match playlist indices.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(index);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncState();
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev378700.app443083.extra.TRACK_INDEX", index);
				startService(intent);
				// Forces updateSeekBar to rewrite the title with the new track's now-playing text.
				trackTitleView = null;

				// Binding with the play intent connects the screen when the service wasn't yet
				// bound; otherwise the seek bar is refreshed at once.
				if (!audioBound) {
					bindPending = true;
					bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView view, View v, int position, long id) {
		// Example: with listOffset 0, tapping row 4 plays playlist index 4; a negative sum is
		// ignored.
		int index = listOffset + position;

		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(view, v, position, id);
	}

	/**
	 * Applies a repeat mode to the service, the playlist and the indicator, then stores its enum
	 * name under REPEAT_MODE, where getRepeatMode reads it back. A null or empty message shows no
	 * toast, which the menu path relies on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Sets shuffle on this screen's playlist and on the service's, shuffling each when the mode is
	 * SHUFFLE, then updates the indicator and stores the mode name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				servicePlaylist.setShuffleMode(mode);

				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					// The service's list is reshuffled unless it already shares our shuffle order;
					// with no local playlist, needShuffle stays true and it is always reshuffled.
					boolean needShuffle = true;
					
					if (playlist != null) {
						if (!servicePlaylist.sharesShuffleOrder(playlist)) {
							needShuffle = true;
						}
						else {
							needShuffle = false;
						}
					}

					if (needShuffle) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Reads REPEAT_MODE back as an enum name: a stored "ONE_TRACK" gives ONE_TRACK, and nothing
	 * stored gives OFF. Enum.valueOf throws on a name that isn't a constant, so only names written
	 * by setRepeatMode should be stored. The later branch falls back to the playlist, then the
	 * service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null){
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL; the value
	 * decides the shuffle menu check and the indicator toggle.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app443083.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Records the first visible row and the pixel offset of its top. Example: scrolled so row 7 is
	 * half hidden gives listIndex 7 and a negative listTop such as -30, and refreshList restores
	 * that exact position.
	 */
	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = 0;
		
		if (v != null) {
			top = v.getTop();
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null) {
				ed.putInt("listIndex", index);
				ed.putInt("listTop", top);

				// The playlist's state name and current index are stored next to the scroll
				// position.
				if (playlist != null) {
					ed.putString("playerState", playlist.getState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}

				ed.commit();
			}
		}
	}

	/**
	 * Builds the share action with its own history file and the current share text, and keeps the
	 * refresh entry only for expandable playlists. A spinner request made before the menu existed
	 * is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();

				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Checks the radio entry that matches the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

			if (shuffleSubMenu != null) {
				MenuItem item = shuffleSubMenu.findItem(
					(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int id;

				switch (repeat) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = repeatSubMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the screen's own items and passes the rest to ActionBarUtil and then to the
	 * superclass. The repeat entries count as handled only with a playlist; the shuffle entries
	 * leave handled false, so after setPlaylistMode runs they are still offered down the chain.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position first, since the expanded list comes back through
				// refreshList, which restores it.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled) {
			handled = ActionBarUtil.handleOptionsItem(this, item);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the long-press menu. The group id encodes the action and the item id carries the row
	 * position, which onContextItemSelected turns back into a playlist index. Rows outside the
	 * playlist get no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int track = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem item = playlist.getItem(track);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry appears only on devices that report a phone radio.
			if ((ringtoneMenuEnabled) && hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the group id into an action on the track at listOffset plus the item id. Every
	 * recognised group returns true; unknown groups and an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();

		if (index != -1) {
			index = listOffset + index;

			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}

					break;
				case 2:
					if (notificationMenuEnabled) {
						setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}

					break;
				case 3:
					if (alarmMenuEnabled) {
						setRingtone(index, RingtoneManager.TYPE_ALARM);
					}

					break;
				case 4:
					if (shareMenuEnabled) {
						Intent intent = null;
						String text = "";

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								text = buildTrackText(audioItem);

								if (text.length() == 0) {
									text = getString(R.string.listening_to, ActionBarUtil.getAppName(this, themeId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}

						handled = true;
					}

					break;
				// Showing the progress dialog makes onPrepareDialog start the fetch for
				// trackInfoItem.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							trackInfoItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
	
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
	
						if (audioItem != null) {
							// Only downloadable, non-live items are fetched; this group requests
							// autoplay and group 12 doesn't. Without a bound cache service, the
							// request goes to AudioCacheService as an intent.
							if (audioItem.isDownloadable()) {
								if (!audioItem.getType().isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.getUrl(), false, true);
									}
									else {
										Intent intent = new Intent("com.mivorio.dev378700.app443083.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", audioItem.getUrl());
										intent.putExtra("com.mivorio.dev378700.app443083.extra.AUTOPLAY", true);
										startService(intent);
									}
								}
							}
						}
					}
	
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
	
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.getType().isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.getUrl(), false, false);
									}
									else {
										Intent intent = new Intent("com.mivorio.dev378700.app443083.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", audioItem.getUrl());
										intent.putExtra("com.mivorio.dev378700.app443083.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
	
					break;
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
		
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.getUrl());
							}
						}
					}

					break;
				case 14:
					playTrack(index);
					break;
				case 15:
					playTrack(index);

					break;
				case 16:
					// Pause and stop act only when the chosen row is the service's current track
					// on this same playlist.
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.syncState();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}

					break;
				case 17:
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.syncState();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}

					break;
				case 18:
					// Restart sets the item back to the beginning: the live track seeks to 0 and
					// its cached progress resets; any other track resets only its cached progress.
					// The list redraws whenever something was reset.
					if ((audioService != null) && (playlist != null)) {
						boolean reset = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.syncState();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							reset = true;
						
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrlAt(index), 0);
							}
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrlAt(index), 0);
								reset = true;
							}
						}

						if (reset) {
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}

					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.getUrl());
							}
							else {
								Intent intent = new Intent("com.mivorio.dev378700.app443083.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev378700.app443083.extra.FROM_URI", audioItem.getUrl());
								startService(intent);
							}
						}
					}

					break;
				// Returns straight away, so handled isn't forced to true for unknown groups.
				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Id 0 comes from DialogFactory. The info dialog keeps its inflated view in trackInfoView, and
	 * its OK and cancel paths both clear showingTrackInfo. Cancelling the progress dialog cancels
	 * the running loader.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 0:
				dialog = DialogFactory.createDialog(this);
				break;
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}
	
	/**
	 * The info dialog is filled from the trackInfo fields, each section hidden when its text is
	 * empty. For the progress dialog, the fetch for trackInfoItem starts here: live streams use
	 * MetadataFetcher, assets AssetTrackInfoLoader, and other items LocalTrackInfoLoader. Every
	 * listener ends by showing the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
	
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
	
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
	
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll runs after the description has been laid out,
							// restoring the offset saved before rotation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;

				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					MetadataFetcher.OnFetchMetadataListener listener = new MetadataFetcher.OnFetchMetadataListener() {
						@Override
						public final void onFetchMetadata(Map<String, String> metadata) {
							trackInfoTitle = "";
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
							trackInfoDescription = "";
							
							if (metadata != null) {
								// Each entry becomes a "key=value" line. Example: a map holding
								// only StreamTitle "Song" gives the title "Song" and the
								// description "StreamTitle=Song\n".
								for (String key : metadata.keySet()) {
									if (key.equals("StreamTitle")) {
										trackInfoTitle = metadata.get(key);
									}
				
									trackInfoDescription = trackInfoDescription +  key + "=" + metadata.get(key) + "\n";
								}
							}

							trackInfoItem = null;
							trackInfoTask = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							// Removing the info dialog makes onCreateDialog inflate a fresh view
							// instead of reusing the managed one.
							removeDialog(TRACK_INFO_DIALOG);
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};

					MetadataFetcher fetcher = new MetadataFetcher(listener);
					trackInfoTask = fetcher;
					fetcher.execute(new String[] { item.getUrl() });
				}
				else {
					trackInfoItem = item;

					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							if (trackInfo != null) {
								trackInfoTitle = item.getTitle();
								trackInfoAlbum = trackInfo.getAlbum();
								trackInfoArtist = trackInfo.getArtist();
								trackInfoYear = trackInfo.getYear();

								// Blank album or artist is shown as the localized unknown text
								// rather than hiding the section.
								if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
									trackInfoAlbum = getString(R.string.album_unknown);
								}

								if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
									trackInfoArtist = getString(R.string.artist_unknown);
								}

								trackInfoShoutcast = "";
								trackInfoDescription = "";
							}
							else {
								if (item != null) {
									trackInfoTitle = item.getTitle();
								}
								else if (audioService != null) {
									AudioItem currentItem = audioService.getCurrentItem();

									if (currentItem != null) {
										trackInfoTitle = currentItem.getTitle();
									}
								}
								
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = getString(R.string.error_could_not_get_track_info);
							}

							trackInfoItem = null;
							trackInfoTask = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							removeDialog(TRACK_INFO_DIALOG);
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};

					if (item.isAsset()) {
						AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
						trackInfoTask = loader;

						try {
							String file = item.getUrl();
							String folder = playlist.getFolder();

							// Example: folder "music" and URL "a.mp3" open the asset
							// "music/a.mp3"; a null or empty folder opens the URL as given.
							if ((folder != null) && !"".equals(folder)) {
								file = folder + "/" + file;
							}

							AssetFileDescriptor fd = getAssets().openFd(file);
							loader.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							final AudioItem failedItem = item;
							trackInfoTask = null;
							trackInfoItem = null;
							
							// The cleanup is posted, so the dialog is removed and the toast shown
							// after the current showDialog call has finished.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										boolean isStream = failedItem.getType().isLiveStream();

										String error = getString(R.string.error_fetching_track_info);

										if (!isStream) {
											error += "\n\n" + getString(R.string.track_info_might_not_exist);
										}

										Toast.makeText(Audio56310.this, error, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						LocalTrackInfoLoader loader = new LocalTrackInfoLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[] { item.getUrl() });
					}
				}
			}
			else {
				// With no item to fetch, the progress dialog is dismissed on the next handler pass
				// and an error toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							Toast.makeText(Audio56310.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
	 * Applies the service's broadcasts to the controls only while the service plays this screen's
	 * playlist; otherwise every broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev378700.app443083.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.STATE");
					intent.getIntExtra("com.mivorio.dev378700.app443083.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
	
							break;

						case Playing:
							Audio56310 context = Audio56310.this;
							context.updateSeekBar();
							context.updatePlayPauseButtons(true);
							context.stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();

							// A stop blanks the title unless it already shows the no_track text.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
	
							break;
						default:
							break;
					}

					// Redraws the rows so their playback markers follow the new state.
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev378700.app443083.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev378700.app443083.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev378700.app443083.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.NOW_PLAYING_TEXT");

					// An empty text becomes no_track. When the service is stopped and a real title
					// is shown, the title is blanked instead.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					}
					else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}

					setTrackTitle(text);
				}
				else if (!"com.mivorio.dev378700.app443083.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev378700.app443083.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev378700.app443083.extra.ERROR_MESSAGE");

					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev378700.app443083.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev378700.app443083.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces the playlist
	 * field, takes the stored shuffle and repeat modes, goes through applyPlaylist to the service
	 * and is redrawn. A missing file triggers an expansion, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
 		@Override
 		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
 				// playing is worked out before the playlist field is replaced, so isSamePlaylist() tests
 				// the instance the service was given earlier. A service with no playlist also
 				// counts as playing, so it receives the loaded one too.
 				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null ? true : false) || audioService.getPlaylist().isSamePlaylist(playlist));
 				Playlist.RepeatMode repeatMode = getRepeatMode();
 				Playlist.ShuffleMode playlistMode = getPlaylistMode();
 				Playlist loadedPlaylist = Audio56310_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
 					playlist = loadedPlaylist;
 					// The stored preferences take precedence over the modes saved in the playlist
 					// file.
 					playlist.setRepeatMode(repeatMode);
 					playlist.setShuffleMode(playlistMode);
				
					applyPlaylist(Audio56310.this, playlist);
					refreshList(getListView());
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Publishes the loaded playlist to the manager and saves it again.
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.syncState();
					}

					updateSeekBar();

					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
 			}
			else if ("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
 				// Same playing test as for a loaded playlist; no save is sent here, since the
 				// expand request already asked the manager to save afterwards.
 				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null ? true : false) || audioService.getPlaylist().isSamePlaylist(playlist));
 				Playlist.RepeatMode repeatMode = getRepeatMode();
 				Playlist.ShuffleMode playlistMode = getPlaylistMode();
 				Playlist expandedPlaylist = Audio56310_PlaylistManager.getCurrentPlaylist();

 				if (expandedPlaylist != null) {
 					playlist = expandedPlaylist;
 					playlist.setRepeatMode(repeatMode);
 					playlist.setShuffleMode(playlistMode);

					applyPlaylist(Audio56310.this, playlist);
					refreshList(getListView());
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.syncState();
					}
				}

				// Runs even when the manager returned no playlist, so the spinner never stays up
				// after an expansion result.
				hideRefreshProgress();
			}
			else if (!"com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes anything; other statuses and PLAYLIST_SAVED are
				// ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							Audio56310.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio56310 activity;
		
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's per-item states with the playlist and the player on a
	 * background thread, reading the fields of activity, which must be set before execute. The
	 * loop checks isCancelled on every item, so onStop's cancel ends it early, and onPostExecute
	 * redraws the list only if something changed and the task wasn't cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio56310 activity;

		@Override
		protected final Boolean doInBackground(Void...params) {
			boolean changed = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownload();
				
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the comparison uses
					// AudioItem.empty() as the current item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Bring the cache item states in line with the playlist and the player
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String url = item.getUrl();
							boolean isCurrentTrack = item.isSameTrack(currentItem);
		
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
		
								if (cacheItem.isComplete() && (!cachingEnabled || !isCacheFileReady(activity, url))) {
									// The item is marked complete but its local file isn't ready
									activity.cacheService.setCompleted(url, false);
									changed = true;
								}
								
								CacheItem.Status status = cacheItem.getStatus();
		
								// With auto-download on, a queued item that is downloadable and
								// not a live stream is fetched without autoplay.
								if (autoDownload && (status == CacheItem.Status.QUEUED)) {
									if (item.isDownloadable() && !item.getType().isLiveStream()) {
										activity.cacheService.download(item.getUrl(), false, false);
									}
								}
								else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
									if (!isCurrentPlaylist || !isCurrentTrack) {
										// The item should have stopped but the cache service doesn't know
										activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							
							// Example: the current track is playing and the service streams it,
							// giving STREAMING; the same track paused gives PAUSED; a stopped
							// current track keeps its status.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Clear the completed flag of items whose local file isn't ready
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
	
						if (item != null) {
							String url = item.getUrl();
							
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.isComplete() && (!cachingEnabled || !isCacheFileReady(activity, url))) {
									activity.cacheService.setCompleted(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed) {
					BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
	
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	
		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Hands playlist to the service after aligning its cursor and state with what the service is
	 * doing. A service playlist that neither matches activity.playlist nor is the same playlist
	 * stops the method early and the service is left untouched. With no service playlist, the new
	 * one is handed over directly.
	 */
	private static void applyPlaylist(Audio56310 activity, Playlist playlist) {
		if ((activity.audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				boolean samePlaylist = servicePlaylist.matches(activity.playlist);

				if (!samePlaylist) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// The service's index is trusted only when its item is the one the service
					// reports as current; otherwise the current item is searched in the new list,
					// first as an item and then by URL. Example: index 3 went stale and the
					// current track is now at position 5, so 5 is used.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1) || !AudioItem.areEqual(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem current = activity.audioService.getCurrentItem();

						if (current != null) {
							index = playlist.indexOf(current);

							if (index == -1) {
								index = playlist.indexOfUrl(current.getUrl());
							}
						}
						else {
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state so the list shows the right playing or
				// paused marker.
				playlist.setState(activity.audioService.getState());
			}

			activity.audioService.setPlaylist(playlist);
			activity.audioService.syncState();
		}
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and a file exists at the
	 * cache path it reports.
	 */
	private static boolean isCacheFileReady(Audio56310 activity, String url) {
		boolean result = false;

		if (activity.cacheService != null) {
			if (url != null) {
				if (url.length() > 0) {
					String path = activity.cacheService.getPath(url);
	
					if (new File(path).exists()) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone being present.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Asks SetRingtoneService to install a track as a ringtone, notification or alarm sound,
	 * passing the item, the playlist folder and the type. It refuses when external storage isn't
	 * mounted, for live streams and for ringtones on devices without a phone radio, each with a
	 * toast; the service replies to SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int type) {
		boolean sdcard = false;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sdcard = true;
		}

		if (sdcard) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.getType().isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent ringtone = new Intent(this, SetRingtoneService.class);
						ringtone.putExtra("com.mivorio.dev378700.app443083.SetRingtoneService.AUDIO_ITEM", item);
						ringtone.putExtra("com.mivorio.dev378700.app443083.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						ringtone.putExtra("com.mivorio.dev378700.app443083.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtone);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants that the context menu
	 * passes.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;

		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Builds the share text. A prepared service gives the listening_to text for its now-playing
	 * title plus the URL of a remote item. Otherwise the playlist's current item is formatted by
	 * buildTrackText. When the result is empty, the app name is shared instead.
	 */
	private Intent buildShareIntent() {
		String text = "";

		if ((audioService != null) && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();

			if ((title != null) && (title.length() > 0)) {
				if (!title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
			}

			AudioItem item = audioService.getCurrentItem();

			if (item != null) {
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + item.getUrl();
				}
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			text = buildTrackText(playlist.getCurrentItem());
		}
		
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ActionBarUtil.getAppName(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}

	/**
	 * Example without artist: title "T" and album "B" give "T (B)"; artist, album and year give "T
	 * (A, B, Y)".
	 */
	private String buildTrackText(AudioItem audioItem) {
		String text = "";

		if (audioItem != null) {
			text = audioItem.getTitle();

			if ((text != null) && (text.length() > 0)) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
				boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
				boolean hasYear = ((year != null) && (year.length() > 0)) ? true : false;

				// Title "T", artist "A", year "Y" give "T (A, Y)", followed by a space and the URL
				// if there is one, all wrapped in the listening_to string. Without a title, only
				// the URL is used; with neither, the result is empty.
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";

					if (hasArtist) {
						text = text + artist;

						if (hasAlbum) {
							text = text + ", " + album;
						}

						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasAlbum) {
						text = text + album;

						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasYear) {
						text = text + year;
					}

					text = text + ")";
				}

				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + audioItem.getUrl();
				}
			}
			else {
				String url = audioItem.getUrl();

				if ((url != null) && (url.length() > 0)) {
					text = audioItem.getUrl();
				}
				else {
					text = "";
				}
			}
		}

		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Dispatches the control clicks. Previous and next go to the service only while it plays this
	 * playlist; otherwise they move this playlist's cursor and redraw the rows without starting
	 * playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncState();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the playlist's cursor, or from index 0 when there is no playlist.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev378700.app443083.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev378700.app443083.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Each tap advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
				// a toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
		
				switch (repeatMode) {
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

	/**
	 * Shows the spinner as the refresh item's action view, or records the request in
	 * startProgressWhenReady until onCreateOptionsMenu can apply it.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Stops the blink and leaves the time visible; before the time view has been looked up, the
	 * controller isn't stopped either.
	 */
	private void stopBlinking() {
		if ((controller != null) && (currentTimeView != null)) {
			controller.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (controller != null) {
			controller.start();
		}
	}

	/**
	 * Zeroes the bar and the elapsed time; the total time is left as it was.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// Looked up on every call because onStop drops the reference. The maximum is the service's
		// duration, so getCurrentPosition and seekTo values share its scale.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is usable only while the service plays this playlist; otherwise it is
			// disabled and left unchanged.
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when the cached view was dropped, as after
					// onStop or playTrack.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getCurrentPosition();
	
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
	
					if (audioService.isPlaying()) {
						// Starts the one-second progressUpdater loop when playback is already
						// running.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}
	
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this screen's playlist; the elapsed
						// time follows the thumb either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved file, passing maxAge in milliseconds; the answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.action.LOAD", null, Audio56310.this, Audio56310_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_MAX_AGE, maxAge);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist is published to the manager before
	 * the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev378700.app443083.Audio56310.PlaylistManager.action.SAVE", null, Audio56310.this, Audio56310_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev378700.app443083.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio56310_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows exactly one of the two buttons. Example: playing true while the service is on another
	 * playlist still gives false, so play is shown and pause is hidden.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing ? isPlayingCurrentPlaylist() : false;
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) { 
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleImageView != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Any mode outside the three handled cases shows the repeat-off icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImageView != null) {
			switch (repeatMode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Null or empty messages are dropped; otherwise the single reused toast takes the new text and
	 * is shown.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Caches the total-time view on first use; with no such view in the layout the text is
	 * dropped.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Caches the elapsed-time view, which the blink runnable and stopBlinking also use.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text is still saved in the
	 * bundle and restored after rotation.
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
}
