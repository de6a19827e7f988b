/*
 * Opens Podcast2416_Episode under Robolectric with an intent built like the list screen's, after
 * setUp has the playlist manager expand the bundled feed into the playlist the screen receives.
 * Helpers click views, move the main looper's clock and build the options and context menus
 * directly on the activity. Each helper is followed by AppHost.run, so work the screen hands to
 * the services is finished before anything is asserted. Tests then compare the screen's texts,
 * button visibility, seek bar and menu contents with the state of AudioService and
 * AudioCacheService fetched from AppHost.
 */
package com.mivorio.dev218177.app208037;

import static com.mivorio.dev218177.app208037.Podcast2416_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The episode screen, opened as the list opens it, with the services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	private static final String EP1 = FeedHost.MEDIA + "ep1.mp3";
	private Application app;
	private Playlist playlist;
	private ActivityController<Podcast2416_Episode> controller;
	private Podcast2416_Episode screen;

	/** The feed's episodes, expanded by the playlist manager as the list has it do. */
	@Before
	public void setUp() {
		app = AppHost.start();
		// A template holding only the playlist's settings; the manager fills in the tracks from
		// the four resource arrays passed below.
		Playlist template = new Playlist.PlaylistBuilder(app).setPath("Podcast2416/podcast_playlist_208037_218177_2416")
				.setExpansionMode(Playlist.ExpansionMode.MANUAL).setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL)
				.setRepeatMode(Playlist.RepeatMode.OFF).setItemClass(Podcast2416_Episode.class.getName()).build();
		app.startService(new Intent(ACTION_EXPAND, null, app, Podcast2416_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, "Podcast2416_playlist.json").putExtra(EXTRA_PLAYLIST, template)
				.putExtra(EXTRA_FILES_RES_ID, R.array.Podcast2416_track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.Podcast2416_track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast2416_track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast2416_track_types));
		AppHost.run();
		// The newest PLAYLIST_EXPANDED broadcast supplies the playlist; if none was sent, playlist
		// stays null.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (BROADCAST_PLAYLIST_EXPANDED.equals(i.getAction()))
				playlist = i.getParcelableExtra(EXTRA_PLAYLIST);
	}

	/** As Podcast2416.onListItemClick starts it. */
	private Intent episode(int track) {
		return new Intent(app, Podcast2416_Episode.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("TRACK_INDEX", track).putExtra("PLAYLIST", playlist);
	}

	private void open(int track) {
		// setup() takes the activity through create, start and resume; the run afterwards lets the
		// services handle what the screen started.
		controller = Robolectric.buildActivity(Podcast2416_Episode.class, episode(track)).setup();
		screen = controller.get();
		AppHost.run();
	}

	private void idle(long ms) {
		// Moves the main looper's clock by ms and then runs the host, so timer-driven screen
		// updates and the service work they cause both happen.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		AppHost.run();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		AppHost.run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private SeekBar bar() {
		return (SeekBar) screen.findViewById(R.id.seekbar);
	}

	private AudioService player() {
		return AppHost.service(AudioService.class);
	}

	private AudioCacheService cache() {
		return AppHost.service(AudioCacheService.class);
	}

	private Menu options() {
		// A fresh menu each call, created and then prepared, so item visibility reflects the
		// current playback and cache state.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void option(int id) {
		screen.onOptionsItemSelected(options().findItem(id));
		AppHost.run();
	}

	/** The visible options among these ids, as a string of 1 and 0. */
	private String visible(int... ids) {
		Menu menu = options();
		String s = "";
		for (int id : ids)
			s += menu.findItem(id).isVisible() ? "1" : "0";
		return s;
	}

	private ContextMenu contextMenu() {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Built for the buttons view, and rebuilt on each call so the items reflect the current
		// state.
		screen.onCreateContextMenu(menu, screen.findViewById(R.id.buttons), null);
		return menu;
	}

	private List<Integer> contextIds() {
		List<Integer> ids = new ArrayList<>();
		ContextMenu menu = contextMenu();
		for (int i = 0; i < menu.size(); i++)
			ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	private void contextItem(int id) {
		screen.onContextItemSelected(contextMenu().findItem(id));
		AppHost.run();
	}

	@Test
	@Config(qualifiers = "h640dp") // the banner needs a screen taller than 500 px
	public void showsTheEpisode() {
		open(0);
		assertEquals(FeedHost.TITLES[0], text(R.id.title_text));
		assertEquals("1 of 3", text(R.id.track_text));
		assertEquals("About episode one.", text(R.id.description_text));
		assertTrue(shown(R.id.artist_text) && text(R.id.artist_text).equals("The Host"));
		assertFalse(text(R.id.date_text).isEmpty() || text(R.id.date_text).contains("2026 10:00"));
		// The total duration shown as minutes and seconds, "10:00".
		assertEquals("10:00", text(R.id.time_total));
		assertEquals("", text(R.id.status_text));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertTrue(shown(R.id.adView));
	}

	@Test
	public void playAndPauseActAndSwapAndThePausedTimeBlinks() {
		open(0);
		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals(EP1, player().getCurrentItem().getUri());
		assertTrue(!shown(R.id.play) && shown(R.id.pause));
		assertEquals("Streaming", text(R.id.status_text));
		click(R.id.pause);
		assertTrue(player().isPaused());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertEquals("Paused", text(R.id.status_text));
		// While paused the current time blinks every 500 ms: hidden after the first half-second
		// and shown again after the second.
		idle(500);
		assertFalse(shown(R.id.time_current));
		idle(500);
		assertTrue(shown(R.id.time_current));
		// Clicking the button area resumes, which stops the blink and leaves the time visible.
		click(R.id.buttons);
		assertTrue(player().isPlaying() && shown(R.id.time_current));
		assertEquals("Streaming", text(R.id.status_text));
		idle(500);
		assertTrue(shown(R.id.time_current));
		// Left while paused, the blink stops with the screen, and starts again when it comes back.
		click(R.id.pause);
		// The screen is left while paused, so the blink stops with the time visible, and it hides
		// again 500 ms after the screen returns.
		controller.pause().stop();
		idle(500);
		assertTrue(shown(R.id.time_current));
		controller.start().resume();
		AppHost.run();
		idle(500);
		assertFalse(shown(R.id.time_current));
	}

	@Test
	public void theSeekBarFollowsPlaybackAndADragSeeksAndIsRemembered() {
		open(0);
		click(R.id.play);
		idle(5000);
		// After 5000 ms the bar is at least at 4000; the "0:0" prefix assumes the whole seconds
		// stay below 10.
		assertTrue(bar().getProgress() >= 4000);
		assertEquals("0:0" + bar().getProgress() / 1000, text(R.id.time_current));
		bar().setProgress(30000);
		// setProgress alone does not seek; calling the listener with fromUser true stands for a
		// drag by the user.
		shadowOf(bar()).getOnSeekBarChangeListener().onProgressChanged(bar(), 30000, true);
		AppHost.run();
		// The player lands within 100 ms of 30000, and the cache records 30000 as EP1's position.
		assertEquals(30000, player().getPosition(), 100);
		assertEquals(30000, cache().getInt(EP1));
		assertEquals("0:30", text(R.id.time_current));
		// Stopping the screen has the cache written to its file.
		controller.pause().stop();
		AppHost.run();
		assertTrue(new File(app.getFilesDir(), "Podcast2416_cache.dat").exists());

		// Another episode's screen, while the first plays: it neither shows nor moves the player's position.
		open(1);
		// Track 1's screen, while track 0 plays, shows the play button and progress 0 rather than
		// the player's position.
		assertTrue(shown(R.id.play) && bar().getProgress() == 0);
		// A drag here only sets track 1's remembered position: the player keeps going past 30000,
		// and reopening track 1 shows 20000.
		shadowOf(bar()).getOnSeekBarChangeListener().onProgressChanged(bar(), 20000, true);
		assertTrue(player().getPosition() > 30000);
		open(1);
		assertEquals(20000, bar().getProgress());
		assertEquals("0:20", text(R.id.time_current));
	}

	@Test
	public void theMenusOfferWhatTheCacheStateAllowsAndAct() {
		open(0);
		assertEquals("[11, 12, 14]", contextIds().toString()); // download and play, download, stream
		assertEquals("1000", visible(R.id.download, R.id.cancel_download, R.id.delete, R.id.goto_current_track));
		// The download finishes inside AppHost.run, so the status reads "Downloaded" and the menus
		// switch to play and delete.
		option(R.id.download);
		assertEquals("Downloaded", text(R.id.status_text));
		assertEquals("[15, 19]", contextIds().toString()); // play, delete
		assertEquals("0010", visible(R.id.download, R.id.cancel_download, R.id.delete, R.id.goto_current_track));
		// Context items are chosen by their raw ids: 15 play, 18 rewind, 16 pause, 17 stop, 19
		// delete, as listed above.
		contextItem(15);
		assertTrue(player().isPlaying() && !player().isStreaming());
		idle(3000);
		assertEquals("[16, 17, 18, 19]", contextIds().toString()); // pause, stop, rewind, delete
		contextItem(18);
		// Rewind brings both the player and the seek bar back below one second.
		assertTrue(player().getPosition() < 1000 && bar().getProgress() < 1000);
		contextItem(16);
		assertTrue(player().isPaused());
		contextItem(17);
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
		contextItem(19);
		assertEquals("Deleted", text(R.id.status_text));
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		// 4500 ms after the delete, the menus again offer download and stream.
		idle(4500);
		assertEquals("[11, 12, 14]", contextIds().toString());
		contextItem(14);
		assertTrue(player().isPlaying() && player().isStreaming());
		option(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
		option(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDownloadShowsItsProgressAndInDownloadModePlayPlaysWhenDone() {
		// In DOWNLOAD play mode, play first downloads the episode and then plays the local copy.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PLAY_MODE", "DOWNLOAD").commit();
		open(0);
		final List<String> seen = new ArrayList<>();
		((TextView) screen.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable e) { seen.add(e.toString()); }
		});
		click(R.id.play);
		// Halfway through, the status reads 24.0 of 48.0 KB, and "Downloaded" comes before the
		// last "Playing".
		assertTrue(seen.contains("Downloading 24.0 of 48.0 KB"));
		assertTrue(seen.indexOf("Downloaded") < seen.lastIndexOf("Playing"));
		assertFalse(shown(R.id.download_progress));
		assertTrue(player().isPlaying() && !player().isStreaming());
	}

	@Test
	public void itFollowsTheServiceToTheNextTrackAndGoesBackToTheCurrentOne() {
		open(0);
		click(R.id.play);
		// Playing past track 0's full length plus 1000 ms lets the service move on, and the screen
		// follows it to track 2 of 3.
		idle(AppHost.MEDIA_DURATION_MS + 1000);
		assertEquals("2 of 3", text(R.id.track_text));
		assertEquals(FeedHost.TITLES[1], text(R.id.title_text));
		// The list opens track 3 over this screen, and goto_current_track returns to the service's
		// current track.
		controller.newIntent(episode(2)); // the list opens another episode over this one
		assertEquals("3 of 3", text(R.id.track_text));
		option(R.id.goto_current_track);
		assertEquals("2 of 3", text(R.id.track_text));
	}

	@Test
	public void upAndBackReturn() {
		open(0);
		// Both the home item and back finish the screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
		open(1);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}
}
