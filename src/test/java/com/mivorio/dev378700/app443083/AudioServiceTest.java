/*
 * Tests AudioService playback through its binder, its start actions and its broadcasts, with
 * ShadowMediaPlayer giving each track a fixed length and time passing only when the main looper is
 * idled. setUp registers the lengths of two assets (2000 and 3000 ms) and one remote URL (4000
 * ms), binds the service and hands it a three-track playlist. send delivers an action with an
 * optional track index and runs pending main-thread work, play advances the clock, and events
 * turns the broadcasts since its last call into one space-separated string and clears them.
 * Assertions compare those strings with the playlist's state, its current index and the service's
 * position.
 */
package com.mivorio.dev378700.app443083;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import com.mivorio.dev378700.app443083.Playlist.RepeatMode;

/**
 * AudioService driven as the screens drive it: bound for its binder, started with its actions,
 * watched through its broadcasts. Tracks: two assets (2 s, 3 s) and a remote file (4 s).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * REMOTE gets its 4000 ms length from the MediaInfo registered in setUp.
	 */
	private static final String REMOTE = "http://localhost:8765/track1.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws IOException {
		// Asset descriptors are told apart by their offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Lengths are keyed by each asset's descriptor, so they must be registered before the
		// service opens the assets.
		assetLength("Audio56310/track1.mp3", 2000);
		assetLength("Audio56310/track2.mp3", 3000);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(4000, 0));
		controller = Robolectric.buildService(AudioService.class).create();
		// The service object is taken from the binder onBind returns, as a bound screen would get
		// it.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(
				new Intent("com.mivorio.dev378700.app443083.audio.action.START"))).getService();
		playlist = list("track1.mp3", "track2.mp3", REMOTE);
		// syncState follows setPlaylist so the service and the list start from the same state.
		service.setPlaylist(playlist);
		service.syncState();
		service.setAutoResume(false);
	}

	@Test
	public void playsPausesResumesSeeksAndStops() {
		// Index 1 is track2, so the events are Preparing, the new text, TRACK_CHANGED and Playing,
		// and the duration is 3000.
		send(service.getPlayAction(), 1);
		assertEquals("Preparing text=track2.mp3 TRACK_CHANGED Playing", events());
		assertEquals(3000, service.getDuration());
		assertEquals("track2.mp3", service.getNowPlayingText());
		// After 1000 ms of play, pause, then 1000 ms more; the position stays 1000 because paused
		// time does not count.
		play(1000);
		send(service.getPauseAction(), -1);
		play(1000);
		assertEquals("Paused", events());
		assertEquals(AudioService.PlaybackState.Paused, playlist.getState());
		send(service.getPlayAction(), 1);
		assertEquals("Playing", events());
		assertEquals(1000, service.getCurrentPosition());
		// The seek shows up as a POSITION_CHANGED broadcast once the looper has run.
		service.seekTo(2500);
		play(0);
		assertEquals("position=2500", events());
		assertEquals(2500, service.getCurrentPosition());
		// Stop reports Stopped with empty text, and the service then gives position -1 and no
		// current item.
		send(service.getStopAction(), -1);
		assertEquals("Stopped text=", events());
		assertEquals(-1, service.getCurrentPosition());
		assertNull(service.getCurrentItem());
	}

	@Test
	public void nextAndPreviousFollowRepeatModeAtBothEnds() {
		// At the last track (index 2) with repeat OFF, next sends nothing; under ALL_TRACKS it
		// wraps to index 0.
		send(service.getPlayAction(), 2);
		events();
		send(service.getNextAction(), -1);
		assertEquals("", events());
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getNextAction(), -1);
		assertEquals("Preparing text=track1.mp3 TRACK_CHANGED Playing", events());
		// Previous from 0 under ALL_TRACKS wraps to 2, under ONE_TRACK it still moves from 2 to 1,
		// and under OFF a previous at index 0 changes nothing while playback goes on.
		send(service.getPreviousAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(service.getPreviousAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		service.setRepeatMode(RepeatMode.OFF);
		send(service.getPreviousAction(), -1);
		events();
		send(service.getPreviousAction(), -1);
		assertEquals("", events());
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void nextAndPreviousFollowTheShuffleOrder() {
		// The loop reshuffles until the walk does not start 0, 1, so a service that ignored the
		// shuffle order would fail; it records four nexts and one previous from index -1.
		playlist.setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
		List<Integer> order;
		do {
			// The playlist's own walk through a shuffled order that is not the list order.
			playlist.shuffle();
			playlist.setCurrentIndex(-1);
			order = new ArrayList<Integer>();
			for (int i = 0; i < 4; i++) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				order.add(playlist.getCurrentIndex());
			}
			playlist.previous();
			order.add(playlist.getCurrentIndex());
		} while (order.get(0) == 0 && order.get(1) == 1);
		// The index is reset so the service starts its walk where the recorded one started and
		// must reproduce it exactly.
		playlist.setCurrentIndex(-1);
		List<Integer> played = new ArrayList<Integer>();
		for (int i = 0; i < 5; i++) {
			send((i < 4) ? service.getNextAction() : service.getPreviousAction(), -1);
			played.add(service.getPlaylist().indexOf(service.getCurrentItem()));
		}
		assertEquals(order, played);
	}

	@Test
	public void trackEndAdvancesByRepeatMode() {
		// Track2 lasts 3000 ms, so after 3100 ms playback has moved to index 2; REMOTE is last and
		// 4000 ms, so with repeat OFF its end stops playback.
		send(service.getPlayAction(), 1);
		play(3100);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		events();
		play(4100);
		assertEquals("Stopped text=", events());
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 0);
		// Under ONE_TRACK the 2000 ms track restarts, so the index stays 0 after 2100 ms.
		play(2100);
		assertEquals(0, playlist.getCurrentIndex());
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		events();
		play(4100);
		assertEquals("Preparing text=track1.mp3 TRACK_CHANGED Playing", events());
	}

	@Test
	public void unplayableTrackEndsInErrorAndServiceGoesOn() {
		String missing = "http://localhost:8765/missing.mp3";
		// addException makes setting the missing URL fail, so the service reports Stopped with an
		// error, clears its current item and can still play index 0.
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("404"));
		service.setPlaylist(playlist = list("track1.mp3", missing));
		send(service.getPlayAction(), 1);
		assertEquals("Preparing text=" + missing + " TRACK_CHANGED Stopped error=Unable to play " + missing, events());
		assertNull(service.getCurrentItem());
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		// A track that breaks while playing.
		MediaInfo broken = new MediaInfo(4000, 0);
		// The error is set for 1000 ms into the track, so by 1500 ms the service has reported
		// Stopped with an error.
		broken.scheduleErrorAtOffset(1000, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), broken);
		service.setPlaylist(playlist = list(REMOTE));
		send(service.getPlayAction(), 0);
		events();
		play(1500);
		assertEquals("Stopped error=Unable to play " + REMOTE, events());
	}

	@Test
	public void handingOverTheSameListKeepsTheTrackPlaying() {
		// An equal list with the same current index is taken over as Playing; after moving its
		// index to 0 and syncing again it reads Stopped, no broadcasts are sent and the position
		// stays 500.
		send(service.getPlayAction(), 1);
		play(500);
		events();
		Playlist reloaded = list("track1.mp3", "track2.mp3", REMOTE);
		reloaded.setCurrentIndex(1);
		service.setPlaylist(reloaded);
		service.syncState();
		assertEquals(AudioService.PlaybackState.Playing, reloaded.getState());
		reloaded.setCurrentIndex(0);
		service.syncState();
		assertEquals(AudioService.PlaybackState.Stopped, reloaded.getState());
		assertEquals("", events());
		assertEquals(500, service.getCurrentPosition());
	}

	/**
	 * A file starting with http is typed remote and any other an asset; the same names serve as
	 * files, titles and descriptions.
	 */
	private Playlist list(String... files) {
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			types[i] = files[i].startsWith("http") ? "remote" : "asset";
		}
		return new Playlist.PlaylistExpander(app).setName("Audio56310/playlist")
				.addTracks(files, files, files, types).build();
	}

	/**
	 * With the transform from setUp, the descriptor is identified by its offset, so this key
	 * matches the one the player builds when the service opens the asset.
	 */
	private void assetLength(String asset, int millis) throws IOException {
		AssetFileDescriptor fd = app.getAssets().openFd(asset);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
				new MediaInfo(millis, 0));
		fd.close();
	}

	/**
	 * A negative index leaves out TRACK_INDEX; idling afterwards runs whatever the service posted
	 * to the main thread.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index >= 0) {
			intent.putExtra("com.mivorio.dev378700.app443083.extra.TRACK_INDEX", index);
		}
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void play(long millis) {
		// Advancing the main looper's clock is what moves the shadow player's position and ends
		// tracks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The broadcasts sent since the last call, each as its action's last word or its extra. */
	private String events() {
		StringBuilder text = new StringBuilder();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// The action's last dot-separated word, e.g. STATE_CHANGED, which the branches below
			// replace with its extra, such as Playing.
			String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			Bundle extras = intent.getExtras();
			String extra = "com.mivorio.dev378700.app443083.extra.";
			if (action.equals("STATE_CHANGED")) {
				action = extras.getString(extra + "STATE");
			} else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
				action = "text=" + extras.getString(extra + "NOW_PLAYING_TEXT");
			} else if (action.equals("POSITION_CHANGED")) {
				action = "position=" + extras.getInt(extra + "SEEK_POSITION");
			} else if (action.equals("ERROR")) {
				action = "error=" + extras.getString(extra + "ERROR_MESSAGE");
			}
			text.append(text.length() == 0 ? "" : " ").append(action);
		}
		// Clearing makes the next call return only broadcasts sent after this one.
		shadowOf(app).clearBroadcastIntents();
		return text.toString();
	}
}
