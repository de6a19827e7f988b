/*
 * Drives AudioService under Robolectric the way the app's screens do: setUp binds it, hands it a
 * three-track playlist and records every broadcast it sends and every media player it creates.
 * Each test then sends play, pause, stop, next and previous as started-service intents, and moves
 * the main looper's clock to let playback time pass. It then checks the newest state, position and
 * track broadcasts against the service's own getters. Entries in players follow creation order, so
 * players.get(1) is the second player opened in a test, not the player for playlist track 1.
 */
package com.mivorio.dev218177.app208037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the service's actions, extras and broadcast names, which the tests spell out by
	 * hand from it.
	 */
	private static final String PRE = "com.mivorio.dev218177.app208037";
	/**
	 * The two URL tracks of the playlist; the third entry is a bundled asset instead.
	 */
	private static final String EP1 = FeedHost.MEDIA + "ep1.mp3", EP2 = FeedHost.MEDIA + "ep2.mp3";

	private Application app;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Every broadcast received by the receiver in setUp, in arrival order; last() searches it from
	 * the end.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * One entry per MediaPlayer the service builds, filled by the create listener installed in
	 * setUp.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
		// Installed before binding, so no player the service creates is missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// The filter both screens register.
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(PRE + ".broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Bound as the screens bind it, with the playlist handed over as they do.
		Intent bind = new Intent(PRE + ".audio.action.START").setPackage(app.getPackageName());
		// The same player type value the play intents carry, and the one the first test expects
		// echoed back in STATE_CHANGED.
		bind.putExtra(PRE + ".extra.PLAYER_TYPE", 2);
		app.bindService(bind, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// service stays null until this callback runs, which is why idle() follows the
				// bind before service is used.
				service = (AudioService) ((AudioBinder<?>) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		idle();
		// Two tracks typed "url" and one typed "asset", the image file that the bundled-item test
		// opens from the "images" path.
		playlist = new Playlist.PlaylistBuilder("test", "Test").setPath("images")
				.addTracks(new String[] { EP1, EP2, "android-logo-mask.png" }, new String[] { "One", "Two", "Bell" },
						new String[] { "", "", "" }, new String[] { "url", "url", "asset" }).build();
		service.setPlaylist(playlist);
		service.prepare();
		service.setActive(true);
	}

	private static void idle() {
		// Runs every task already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void advance(int ms) {
		// Moves the main looper's clock forward and runs what comes due, so a play at 5000 ms
		// followed by advance(1000) reports 6000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void send(String action, Intent intent) {
		// The package makes the intent explicit for this app; actions come from the service's
		// getters rather than being written out.
		app.startService(intent.setAction(action).setPackage(app.getPackageName()));
		AppHost.run();
	}

	/**
	 * index picks the playlist track and seekTo is the start position in milliseconds.
	 */
	private void play(int index, int seekTo) {
		Intent intent = new Intent();
		intent.putExtra(PRE + ".extra.TRACK_INDEX", index);
		intent.putExtra(PRE + ".extra.SEEK_TO", seekTo);
		intent.putExtra(PRE + ".extra.PLAYER_TYPE", 2);
		send(service.getPlayAction(), intent);
	}

	private Intent last(String name) {
		// Walking backwards returns the newest broadcast of that action, or null; callers
		// dereference it directly, so a missing broadcast fails the test with an exception.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(PRE + ".broadcast." + name))
				return broadcasts.get(i);
		}
		return null;
	}

	private String lastState() {
		return last("STATE_CHANGED").getStringExtra(PRE + ".extra.STATE");
	}

	@Test
	public void playStreamsTheUrlOrPlaysTheDownloadedCopyFromSeekTo() {
		// Streaming case: track 0 opens from its URL in the first player created, starting at 5000
		// ms.
		play(0, 5000);
		assertEquals("Playing", lastState());
		assertEquals(2, last("STATE_CHANGED").getIntExtra(PRE + ".extra.PLAYER_TYPE", 0));
		assertTrue(AudioItem.isSameItem(playlist.getItem(0), last("STATE_CHANGED").getParcelableExtra(PRE + ".extra.CURRENT_ITEM")));
		assertEquals(DataSource.toDataSource(EP1), players.get(0).getDataSource());
		assertTrue(service.isStreaming());
		assertEquals(5000, service.getPosition());
		assertEquals(AudioService.PlaybackState.Playing, playlist.getPlaybackState());
		// One second on, the position broadcast reports 5000 + 1000 = 6000 for the same file.
		advance(1000);
		assertEquals(6000, last("POSITION_CHANGED").getIntExtra(PRE + ".extra.SEEK_POSITION", 0));
		assertEquals(EP1, last("POSITION_CHANGED").getStringExtra(PRE + ".extra.FILE"));

		// Downloaded through the cache service, as the screens' Download does.
		app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD).setPackage(app.getPackageName())
				.putExtra(AudioCacheService.EXTRA_FROM_URI, EP2));
		AppHost.run();
		// Looked up after the download has run; getString(EP2) gives the local copy that the
		// second player must open instead of the URL.
		AudioCacheService cache = AppHost.service(AudioCacheService.class);
		play(1, 2000);
		assertEquals(DataSource.toDataSource(cache.getString(EP2)), players.get(1).getDataSource());
		assertTrue(service.isPlayingLocalFile());
		assertEquals(2000, service.getPosition());
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(PRE + ".extra.TRACK_INDEX", -1));
	}

	@Test
	public void playOfABundledItemOpensItFromThePlaylistsFolder() {
		// Track 2 is the "asset" entry, so it counts as a local file rather than a stream.
		play(2, 1000);
		assertEquals("Playing", lastState());
		assertTrue(service.isPlayingLocalFile());
		assertEquals(1000, service.getPosition());
	}

	@Test
	public void aTrackThatCannotBeOpenedGivesAnError() {
		// Makes Robolectric's shadow player throw this IOException when asked to open EP1.
		ShadowMediaPlayer.addException(DataSource.toDataSource(EP1), new IOException("unreachable"));
		play(0, 0);
		// A failed open leaves the service Stopped at position -1, with the exception text carried
		// in the ERROR broadcast.
		assertEquals("Stopped", lastState());
		assertTrue(last("ERROR").getStringExtra(PRE + ".extra.ERROR_MESSAGE").contains("unreachable"));
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void pauseSeekResumeAndStopChangeStateAndPosition() {
		play(0, 0);
		// After 3000 ms of playback the pause freezes the position, and another 3000 ms of clock
		// leaves it at 3000.
		advance(3000);
		send(service.getPauseAction(), new Intent());
		assertEquals("Paused", lastState());
		assertEquals(3000, last("POSITION_CHANGED").getIntExtra(PRE + ".extra.SEEK_POSITION", 0));
		advance(3000);
		assertEquals(3000, service.getPosition());

		service.seekTo(10000);
		// The seek's broadcast arrives through the looper, so it is idled before checking.
		idle();
		assertEquals(10000, last("POSITION_CHANGED").getIntExtra(PRE + ".extra.SEEK_POSITION", 0));
		assertEquals(10000, service.getPosition());

		// The player bar's play: the current track without a start position resumes.
		Intent resume = new Intent();
		// Only TRACK_INDEX and no SEEK_TO, so the paused track continues from 10000 and reaches
		// 11000 after a second.
		resume.putExtra(PRE + ".extra.TRACK_INDEX", 0);
		send(service.getPlayAction(), resume);
		assertEquals("Playing", lastState());
		advance(1000);
		assertEquals(11000, service.getPosition());

		send(service.getStopAction(), new Intent());
		assertEquals("Stopped", lastState());
		// Stop resets the position to -1, clears the track, and now-playing falls back to the
		// no_track string.
		assertEquals(-1, service.getPosition());
		assertFalse(service.hasTrack());
		assertEquals(app.getString(R.string.no_track), service.getNowPlaying());
	}

	@Test
	public void nextAndPreviousMoveThePlaylist() {
		play(0, 4000);
		// Next from 4000 ms into track 0 opens track 1 in a new player at position 0 and keeps
		// playing.
		send(service.getNextAction(), new Intent());
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(PRE + ".extra.TRACK_INDEX", -1));
		assertEquals(1, service.getCurrentTrack());
		assertEquals(DataSource.toDataSource(EP2), players.get(1).getDataSource());
		assertEquals("Playing", lastState());
		assertEquals(0, service.getPosition());

		send(service.getPreviousAction(), new Intent());
		assertEquals(0, last("TRACK_CHANGED").getIntExtra(PRE + ".extra.TRACK_INDEX", -1));
		// Previous returns to track 0, whose now-playing text is its title "One".
		assertEquals("One", service.getNowPlaying());

		// Stopped, they only select the track.
		send(service.getStopAction(), new Intent());
		send(service.getNextAction(), new Intent());
		// After a stop, next only moves the index to 1, without starting playback.
		assertEquals(1, service.getCurrentTrack());
		assertEquals("Stopped", lastState());
	}

	@Test
	public void theEndOfATrackObeysTheRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Starting at 59000 ms and advancing 1000 ms runs the track to its end; ONE_TRACK replays
		// track 1, which is why a second player exists.
		play(1, 59000);
		advance(1000);
		assertEquals(1, service.getCurrentTrack());
		assertEquals(2, players.size());
		assertEquals("Playing", lastState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS: the end of the last track, index 2, wraps to index 0 and keeps playing.
		play(2, 59000);
		advance(1000);
		assertEquals(0, last("TRACK_CHANGED").getIntExtra(PRE + ".extra.TRACK_INDEX", -1));
		assertEquals("Playing", lastState());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With OFF, track 0 playing from the wrap runs its full length and moves on to 1; the end
		// of the last track then stops at index 2.
		advance(AppHost.MEDIA_DURATION_MS);
		assertEquals(1, service.getCurrentTrack());
		assertTrue(service.isPlaying());
		play(2, 59000);
		advance(1000);
		assertEquals("Stopped", lastState());
		assertEquals(2, service.getCurrentTrack());
	}

	@Test
	public void focusLossPausesOrDucksAndGainRestores() {
		play(0, 0);
		// The listener from the shadow AudioManager's most recent focus request; calling it
		// directly stands for the system changing focus.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		assertNotNull(focus);
		ShadowMediaPlayer player = players.get(0);

		// Ducking lowers the volume but keeps playing, and regaining focus restores the volume to
		// exactly 1.0.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(service.isPlaying());
		assertTrue(player.getLeftVolume() < 1.0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0f, player.getLeftVolume(), 0);

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// A transient loss pauses only once the looper runs, and a later gain resumes the same
		// way.
		idle();
		assertEquals("Paused", lastState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle();
		assertEquals("Playing", lastState());

		// A track the user paused stays paused.
		send(service.getPauseAction(), new Intent());
		// After a pause by the user, regaining focus does not resume playback.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}
}
