/*
 * Drives the launcher screen under Robolectric against the app host and the loopback feed host. It
 * checks feed loading and saving, refresh progress, context-menu playback, downloads, sharing and
 * the player bar. Before each test, setUp starts the host, takes its AudioService and builds the
 * screen. After every action, AppHost.run() lets queued host work and broadcasts finish before
 * anything is asserted. The helpers read rows as "title | subtitle" text, count recorded
 * broadcasts by action, and build context and options menus by hand, shifting row indexes by the
 * list's header count.
 */
package com.mivorio.dev218177.app208037;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The launcher screen, started as its users start it, with the services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast2416Test {
	private Application app;
	private ActivityController<Podcast2416> controller;
	private Podcast2416 screen;
	/**
	 * The host's audio service; the restart test fetches it again after starting the host a second
	 * time.
	 */
	private AudioService player;

	@Before
	public void setUp() {
		app = AppHost.start();
		player = AppHost.service(AudioService.class);
		start();
	}

	private void start() {
		// setup() takes the activity through create, start, resume and visible, and the run that
		// follows lets the work it queued finish.
		controller = Robolectric.buildActivity(Podcast2416.class).setup();
		screen = controller.get();
		AppHost.run();
	}

	/**
	 * Counts, over all broadcasts the application has sent during the test, those with this
	 * action; an intent without an action does not match.
	 */
	private int broadcasts(String action) {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			n += action.equals(i.getAction()) ? 1 : 0;
		return n;
	}

	/**
	 * Builds a fresh row view with no view to reuse, so it shows the adapter's current data
	 * without a layout pass; row 0 of the feed gives "Episode One | Dec 7, 2026".
	 */
	private String row(int index) {
		ListView list = screen.getListView();
		android.view.View view = screen.getListAdapter().getView(index, null, list);
		return ((TextView) view.findViewById(android.R.id.text1)).getText() + " | "
				+ ((TextView) view.findViewById(android.R.id.text2)).getText();
	}

	/**
	 * Row indexes skip the list's headers: with one header, row 0 is list position 1, which is
	 * what the context-menu info carries.
	 */
	private List<String> contextMenu(int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		ListView list = screen.getListView();
		int position = index + list.getHeaderViewsCount();
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	private void select(int group, int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The group chooses the action, and the item id carries the row's list position, offset by
		// the headers as in contextMenu.
		screen.onContextItemSelected(menu.add(group, index + screen.getListView().getHeaderViewsCount(), 0, ""));
		AppHost.run();
	}

	@Test
	public void firstStartFetchesTheFeedAndALaterStartShowsTheSavedList() {
		assertEquals(1, broadcasts(Podcast2416_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));
		assertEquals(1, broadcasts(Podcast2416_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
		assertEquals(3, screen.getListAdapter().getCount());
		// The feed dates the first item "Mon, 07 Dec 2026", which the row shows as Dec 7, 2026.
		assertEquals("Episode One | Dec 7, 2026", row(0));
		assertTrue(new File(app.getFilesDir(), "Podcast2416_playlist.json").exists());

		// Tearing the screen down and starting again reads the saved file, so the second start
		// sends LOADED once.
		controller.pause().stop().destroy();
		AppHost.run();
		start();
		assertEquals(1, broadcasts(Podcast2416_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
		assertEquals(1, broadcasts(Podcast2416_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
		assertEquals("Episode Three | Dec 5, 2026", row(2));
	}

	@Test
	public void refreshShowsProgressUntilTheFeedArrivesOrFails() throws Exception {
		MenuItem refresh = refresh();
		assertNotNull(refresh.getActionView());
		AppHost.run();
		assertNull(refresh.getActionView());
		// One expansion comes from the first start and one from this refresh.
		assertEquals(2, broadcasts(Podcast2416_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));

		String port = System.getProperty("http.proxyPort");
		// Binding port 0 picks a free loopback port, and closing it at once leaves nothing
		// listening there, so requests sent through that proxy port fail to connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			refresh = refresh();
			assertNotNull(refresh.getActionView());
			AppHost.run();
		} finally {
			// Restored in finally so that later requests again reach the feed host even if an
			// assert fails.
			System.setProperty("http.proxyPort", port);
		}
		assertNull(refresh.getActionView());
		// A failed refresh clears the progress view and keeps the three rows already shown.
		assertEquals(3, screen.getListAdapter().getCount());
	}

	/** Selects Refresh in the options menu, which the screen builds afresh as the action bar does. */
	private MenuItem refresh() {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		MenuItem refresh = menu.findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		return refresh;
	}

	@Test
	public void contextMenuAndPlayerBarPlayPauseStopAndResumeFromTheCacheAfterARestartToo() {
		assertTrue(contextMenu(0).containsAll(List.of("Stream", "Download and play", "Download", "Share")));
		select(14, 0);
		assertTrue(player.isPlaying());
		assertEquals(FeedHost.MEDIA + "ep1.mp3", player.getCurrentItem().getUri());
		assertEquals("Episode One | Dec 7, 2026 · Playing", row(0));
		assertTrue(contextMenu(0).containsAll(List.of("Pause", "Stop")));

		// Advancing the main looper moves the shadow media player's clock, so the paused position
		// is about 3000 ms, within the 500 ms tolerance below.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		select(16, 0);
		assertTrue(player.isPaused());
		assertEquals("Episode One | Dec 7, 2026 · Paused", row(0));
		select(14, 0); // Stream again: on from where it paused
		assertEquals(3000, player.getPosition(), 500);
		select(17, 0);
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
		click(R.id.play); // the player bar's Play: on from where it stopped
		assertEquals(3000, player.getPosition(), 500);
		select(18, 0);
		assertEquals(0, player.getPosition());

		// Five more seconds of playback pass, then row 1 is downloaded and the player is stopped,
		// so the restart below must restore both.
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		select(12, 1);
		click(R.id.stop);
		controller.pause().stop().destroy();
		AppHost.run();
		// A fresh start keeps the download and where the stopped episode was.
		AppHost.start();
		start();
		assertTrue(row(1).endsWith("Downloaded"));
		// The host was started afresh, so the service is looked up again.
		player = AppHost.service(AudioService.class);
		select(14, 0);
		// Row 0 resumes near the 5000 ms where it was stopped before the restart.
		assertEquals(5000, player.getPosition(), 500);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		AppHost.run();
	}

	@Test
	public void downloadsPlayAndDeleteFromTheContextMenu() {
		select(12, 1);
		// The cache service maps the episode's URL to the path of its downloaded copy.
		File copy = new File(AppHost.service(AudioCacheService.class).getString(FeedHost.MEDIA + "ep2.mp3"));
		assertTrue(copy.exists());
		assertTrue(row(1).endsWith("Downloaded"));
		assertTrue(contextMenu(1).containsAll(List.of("Play", "Delete")));
		select(19, 1);
		assertFalse(copy.exists());

		// Row 2 was never downloaded, yet after this selection the player is playing it from a
		// local file.
		select(11, 2);
		assertTrue(player.isPlaying());
		assertTrue(player.isPlayingLocalFile());
		assertEquals(FeedHost.MEDIA + "ep3.mp3", player.getCurrentItem().getUri());
	}

	@Test
	public void episodesWhoseFilesShareANameDownloadToFilesOfTheirOwn() throws Exception {
		String[] files = FeedHost.files;
		// The feed now names two episodes intro.mp3 in different folders, and the old names come
		// back in finally so other tests see the default feed.
		FeedHost.files = new String[] { "season1/intro.mp3", "season2/intro.mp3", "ep3.mp3" };
		try {
			refresh();
			AppHost.run();
		} finally {
			FeedHost.files = files;
		}
		AudioCacheService cache = AppHost.service(AudioCacheService.class);
		select(12, 0);
		select(12, 1);
		File first = new File(cache.getString(FeedHost.MEDIA + "season1/intro.mp3"));
		File second = new File(cache.getString(FeedHost.MEDIA + "season2/intro.mp3"));
		assertNotEquals(first, second);
		// The feed host starts each file with its own request path, so these bytes show the second
		// copy came from season2.
		assertTrue(new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8).startsWith("/episodes/season2/intro.mp3"));
		select(19, 0);
		assertFalse(first.exists());
		assertTrue(second.exists() && row(1).endsWith("Downloaded"));
		// A one-slot array lets the lambda record the shadow of the next media player created.
		ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> played[0] = shadow);
		select(15, 1);
		// Playback of row 1 must use the second download's local path as its data source.
		assertEquals(DataSource.toDataSource(second.getPath()), played[0].getDataSource());
	}

	@Test
	public void shareSendsTheEpisode() {
		select(4, 0);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The text joins the title, author, podcast title, date and the episode's URL.
		assertEquals("Listening to Episode One (The Host, Podcast2416, Dec 7, 2026) " + FeedHost.MEDIA + "ep1.mp3",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playerBarAndRepeatEntriesDriveThePlayer() {
		// Next is pressed before anything plays, and Play then still starts on track 0.
		screen.findViewById(R.id.next).performClick();
		AppHost.run();
		screen.findViewById(R.id.play).performClick();
		AppHost.run();
		assertTrue(player.isPlaying());
		assertEquals(0, player.getCurrentTrack());
		screen.findViewById(R.id.next).performClick();
		AppHost.run();
		assertEquals(1, player.getCurrentTrack());
		screen.findViewById(R.id.prev).performClick();
		AppHost.run();
		assertEquals(0, player.getCurrentTrack());
		screen.findViewById(R.id.pause).performClick();
		AppHost.run();
		assertTrue(player.isPaused());
		screen.findViewById(R.id.stop).performClick();
		AppHost.run();
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());

		// Each tap on the repeat box advances one step: ONE_TRACK, then ALL_TRACKS, then OFF.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
			screen.findViewById(R.id.indicator_repeat_box).performClick();
			assertEquals(mode, player.getRepeatMode());
		}
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
