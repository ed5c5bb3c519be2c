package com.mivorio.dev378700.app443083;

import java.io.IOException;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens bind to it (action START) to read
 * its state and hand it their playlist, and drive it with started intents: PLAY (with TRACK_INDEX),
 * PAUSE, STOP, NEXT and PREVIOUS. Every change is broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR) and written into the playlist's state. Next, previous and
 * the end of a track follow the playlist's play order and repeat mode. Assets play from the
 * playlist's folder, other tracks from their URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String TAG = "AudioService";
	private static final String PACKAGE = "com.mivorio.dev378700.app443083";

	public static final String ACTION_START = PACKAGE + ".audio.action.START";
	public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
	public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
	public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
	public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
	public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";

	public static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

	public static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
	public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
	public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

	private final IBinder binder = new ServiceBinder<AudioService>(this);
	private MediaPlayer player;

	// Read by the screens' background tasks, so volatile.
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile String nowPlayingText = "";
	private volatile boolean streaming;
	private int playerType;
	/** When true, syncState starts a handed-over playlist that says it is playing. */
	private boolean autoResume;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent == null) ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			move(true);
		} else if (ACTION_PREVIOUS.equals(action)) {
			move(false);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		setState(PlaybackState.Stopped);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * Takes the screen's playlist object itself (not a copy): the service moves its current index
	 * and writes its state into it.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Brings the playlist in line with the player: when its current track is the one loaded, the
	 * playlist takes the player's state, and the track goes on as it was; otherwise the playlist is
	 * Stopped, unless auto-resume is on and the playlist says it was playing, which starts its
	 * current track.
	 */
	public void syncState() {
		Playlist list = playlist;
		if (list != null) {
			AudioItem item = list.getCurrentItem();
			if ((item != null) && item.isSameTrack(currentItem)) {
				list.setState(state);
			} else if (autoResume && (item != null) && (list.getState() == PlaybackState.Playing)) {
				startTrack(list.getCurrentIndex());
			} else {
				list.setState(PlaybackState.Stopped);
			}
		}
	}

	/**
	 * Whether syncState may start a playlist by itself; the screens turn this off, so playback
	 * starts only on PLAY.
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True when a track is loaded, so that its position and duration are known.
	 */
	public boolean isPrepared() {
		return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
	}

	/**
	 * True while the loaded track comes from the network.
	 */
	public boolean isStreaming() {
		return streaming && (state != PlaybackState.Stopped);
	}

	/**
	 * @return the position in the track in milliseconds, or -1 when no track is loaded
	 */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return the track's length in milliseconds, or -1 when it is not known (or it is a live stream)
	 */
	public int getDuration() {
		int duration = isPrepared() ? player.getDuration() : -1;
		return (duration > 0) ? duration : -1;
	}

	/**
	 * Moves to the position (milliseconds) in the loaded track and broadcasts POSITION_CHANGED.
	 */
	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			sendBroadcast(intent);
		}
	}

	/**
	 * @return the text shown for the track being played, "" when none
	 */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * @return the track being played or paused, null when none
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist list = playlist;
		if (list != null) {
			list.setRepeatMode(mode);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		return (list == null) ? Playlist.RepeatMode.OFF : list.getRepeatMode();
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return (list == null) ? Playlist.ShuffleMode.SEQUENTIAL : list.getShuffleMode();
	}

	/**
	 * Plays the playlist's track at index (its current track, or the first, when index is not
	 * valid). A paused track resumes; a track already playing goes on.
	 */
	private void play(int index) {
		Playlist list = playlist;
		if (list == null) {
			return;
		}
		if (!list.isValidIndex(index)) {
			index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
		}
		AudioItem item = list.getItem(index);
		if (item == null) {
			return;
		}
		list.setCurrentIndex(index);
		if (item.isSameTrack(currentItem) && (state != PlaybackState.Stopped)) {
			if (state == PlaybackState.Paused) {
				player.start();
			}
			setState((state == PlaybackState.Preparing) ? state : PlaybackState.Playing);
		} else {
			startTrack(index);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		if (state != PlaybackState.Stopped) {
			player.reset();
			streaming = false;
			currentItem = null;
			setState(PlaybackState.Stopped);
			setNowPlayingText("");
		}
		stopSelf();
	}

	/**
	 * Goes to the next or previous track of the play order and plays it; at an end with repeat
	 * off the current track goes on.
	 */
	private void move(boolean forward) {
		Playlist list = playlist;
		if ((list != null) && (forward ? list.next(Playlist.AdvanceReason.MANUAL) : list.previous())) {
			startTrack(list.getCurrentIndex());
		}
	}

	/**
	 * Loads the playlist's track at index and starts preparing it; onPrepared starts it.
	 */
	private void startTrack(int index) {
		Playlist list = playlist;
		AudioItem item = list.getItem(index);
		list.setCurrentIndex(index);
		currentItem = item;
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		player.reset();
		streaming = false;
		setState(PlaybackState.Preparing);
		setNowPlayingText(item.getTitle());
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		try {
			String url = item.getUrl();
			if (item.isAsset()) {
				String folder = list.getFolder();
				AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? url : folder + "/" + url);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(url);
				streaming = item.isRemote();
			}
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepareAsync();
		} catch (IOException e) {
			fail(e.toString());
		} catch (RuntimeException e) {
			fail(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At the end of a track the playlist moves on automatically (ONE_TRACK plays it again); at the
	 * end of the list with repeat off the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist list = playlist;
		if ((list != null) && list.next(Playlist.AdvanceReason.AUTOMATIC)) {
			startTrack(list.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + "/" + extra);
		return true;
	}

	/**
	 * Ends a track that cannot be played: the player is made ready for the next one, the state is
	 * Stopped and ERROR tells the screens why.
	 */
	private void fail(String reason) {
		AudioItem item = currentItem;
		Log.w(TAG, "Unable to play " + ((item == null) ? null : item.getUrl()) + ": " + reason);
		player.release();
		player = null;
		streaming = false;
		currentItem = null;
		nowPlayingText = "";
		setState(PlaybackState.Stopped);
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, (item == null) ? "" : item.getTitle()));
		sendBroadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null) {
			list.setState(newState);
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = (text == null) ? "" : text;
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		return intent;
	}
}
