/*
 * Starts Podcast2416_PlaylistManager with LOAD, EXPAND, SAVE and CANCEL intents and reads the
 * outcome from the broadcasts recorded by Robolectric and from the saved JSON file. Expanding
 * fetches the feed, so two tests point http.proxyPort at a local socket. A closed socket forces a
 * failed fetch, and one that never answers holds the fetch open for a cancel; the old property is
 * restored in finally. A saved list is aged by rewriting the file's "timestamp" field directly.
 */
package com.mivorio.dev218177.app208037;

import static com.mivorio.dev218177.app208037.Podcast2416_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/** The playlist manager started with the intents the list screen sends, against the feed host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String FILE = "Podcast2416_playlist.json";
	private Application app;

	@Before
	public void setUp() {
		app = AppHost.start();
	}

	private Intent intent(String action) {
		return new Intent(action, null, app, Podcast2416_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
	}

	private void load(long maxAge) {
		// maxAge is in milliseconds: 24 * 3600000 is one day, and the tests use 0 to load a list
		// of any age.
		app.startService(intent(ACTION_LOAD).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge));
		AppHost.run();
	}

	/** EXPAND as Podcast2416.expandPlaylist sends it. */
	private Intent expandIntent() {
		Playlist template = new Playlist.PlaylistBuilder(app)
				.setPath("Podcast2416/podcast_playlist_208037_218177_2416")
				.setExpansionMode(Playlist.ExpansionMode.MANUAL)
				.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL)
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setItemClass("com.mivorio.dev218177.app208037.Podcast2416_Episode")
				.build();
		return intent(ACTION_EXPAND).putExtra(EXTRA_PLAYLIST, template)
				.putExtra(EXTRA_FILES_RES_ID, R.array.Podcast2416_track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.Podcast2416_track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast2416_track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast2416_track_types)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	private Intent last(String action) {
		// Returns the newest broadcast with that action, or null if none was sent.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		}
		return null;
	}

	private File file() {
		return new File(app.getFilesDir(), FILE);
	}

	private void setFileTimestamp(long timestamp) throws Exception {
		// Parses the whole file as UTF-8 JSON and writes it back with only "timestamp" replaced.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8"));
		try (FileWriter w = new FileWriter(file())) {
			w.write(json.put("timestamp", timestamp).toString());
		}
	}

	private long fileTimestamp() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8")).getLong("timestamp");
	}

	@Test
	public void firstStartFindsNoFileThenExpandsTheFeedAndSavesIt() {
		assertTrue(Playlist.hasSavedPlaylist(app));
		load(24 * 3600000L);
		assertEquals("NOT_FOUND", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

		app.startService(expandIntent());
		AppHost.run();
		Playlist list = last(BROADCAST_PLAYLIST_EXPANDED).getParcelableExtra(EXTRA_PLAYLIST);
		// A round trip through a Parcel shows the expanded playlist keeps its items and settings
		// when parcelled.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(list, 0);
		parcel.setDataPosition(0);
		list = parcel.readParcelable(Playlist.class.getClassLoader());
		assertEquals(3, list.size());
		AudioItem second = list.getItem(1);
		assertEquals(FeedHost.TITLES[1], second.getTitle());
		assertEquals(FeedHost.MEDIA + "ep2.mp3", second.getUri());
		assertEquals("Sun, 06 Dec 2026 10:00:00 GMT", second.getDate());
		// The duration is in seconds: 11 * 60 + 1 = 661.
		assertEquals(11 * 60 + 1, second.getDuration());
		assertEquals("The Host", second.getArtist());
		assertTrue(second.isDownloadable() && !second.getType().isLiveStream());
		assertEquals("com.mivorio.dev218177.app208037.Podcast2416_Episode", list.getActivityClassName());
		assertNotNull(last(BROADCAST_PLAYLIST_SAVED));
		assertTrue(file().exists());
	}

	@Test
	public void aSavedListIsFreshWithinItsAgeAndStaleAfterEvenWhenSavedAgain() throws Exception {
		app.startService(expandIntent());
		AppHost.run();
		load(24 * 3600000L);
		Playlist loaded = last(BROADCAST_PLAYLIST_LOADED).getParcelableExtra(EXTRA_PLAYLIST);
		assertEquals(FeedHost.TITLES[2], loaded.getItem(2).getTitle());

		// Two days old; the screen loads it with no age limit and saves it again.
		long old = System.currentTimeMillis() - 48 * 3600000L;
		setFileTimestamp(old);
		load(0);
		loaded = last(BROADCAST_PLAYLIST_LOADED).getParcelableExtra(EXTRA_PLAYLIST);
		app.startService(intent(ACTION_SAVE).putExtra(EXTRA_PLAYLIST, loaded));
		AppHost.run();
		assertEquals(old, fileTimestamp());

		// Cleared so last() sees only broadcasts from the next LOAD.
		shadowOf(app).clearBroadcastIntents();
		load(24 * 3600000L);
		assertEquals("STALE", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		assertNull(last(BROADCAST_PLAYLIST_LOADED));
	}

	@Test
	public void anUnreachableFeedEndsInErrorExpandingAndKeepsTheSavedList() throws Exception {
		app.startService(expandIntent());
		AppHost.run();
		long saved = fileTimestamp();
		String port = System.getProperty("http.proxyPort");
		// Port 0 binds a free loopback port, which is closed at once so connections to it are
		// refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			app.startService(expandIntent());
			AppHost.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("ERROR_EXPANDING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		// The failed expand leaves the saved file untouched, timestamp included.
		assertEquals(saved, fileTimestamp());
	}

	@Test
	public void cancelDuringTheFetchEndsInCancelledExpanding() throws Exception {
		String port = System.getProperty("http.proxyPort");
		ServerSocket feed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(feed.getLocalPort()));
		try {
			// The socket listens but never answers; accept returning shows the fetch has
			// connected, and CANCEL is then sent while it waits.
			feed.setSoTimeout(10000);
			app.startService(expandIntent());
			AppHost.deliver();
			Socket fetching = feed.accept();
			app.startService(intent(ACTION_CANCEL));
			AppHost.deliver();
			// Closed so that the connection's retry is refused.
			feed.close();
			fetching.close();
			AppHost.run();
		} finally {
			// Also closes the listener when the try block fails early; closing an already closed
			// ServerSocket has no effect.
			feed.close();
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("CANCELLED_EXPANDING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertNull(last(BROADCAST_PLAYLIST_EXPANDED));
		assertFalse(file().exists());
	}

	@Test
	public void aFinishedTrackMovesOnByTheRepeatMode() {
		app.startService(expandIntent());
		AppHost.run();
		Playlist list = last(BROADCAST_PLAYLIST_EXPANDED).getParcelableExtra(EXTRA_PLAYLIST);
		// Index 2 is the last track: an AUTOMATIC advance under OFF returns false and stays,
		// ONE_TRACK repeats 2, and a MANUAL advance wraps to 0 even under ONE_TRACK. Under
		// ALL_TRACKS, previous from 0 wraps to 2, and an AUTOMATIC advance from 2 wraps to 0.
		list.setCurrentIndex(2);
		assertFalse(list.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		list.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertTrue(list.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.advance(Playlist.AdvanceType.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
	}
}
