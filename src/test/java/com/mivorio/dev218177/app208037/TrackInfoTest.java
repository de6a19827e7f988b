package com.mivorio.dev218177.app208037;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Job 10: the list's context menu "Track info" (dialog 3 while it reads, then dialog 2). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String BUNDLED = "images/android-logo-mask.png"; // an asset every app's AssetManager holds
	private Podcast2416 activity;
	private String down;

	@Before
	public void setUp() throws Exception {
		Application app = AppHost.start();
		try (ServerSocket socket = new ServerSocket(0)) {
			// A stream server nothing answers for (localhost bypasses the proxy).
			down = "http://localhost:" + socket.getLocalPort() + "/";
		}
		// A fresh saved list, which the screen shows without fetching the feed.
		String[] titles = { "Live", "Bundled", "Remote", "Missing", "Down" };
		Playlist saved = new Playlist.PlaylistBuilder("tracks", "Tracks").addTracks(
				new String[] { FeedHost.STREAM_URL, BUNDLED, FeedHost.MEDIA + "ep1.mp3", "missing.mp3", down },
				titles, titles, new String[] { "stream", "asset", "url", "asset", "stream" }).build();
		try (DataOutputStream os = new DataOutputStream(app.openFileOutput("Podcast2416_playlist.json", 0))) {
			new Playlist.PlaylistLoader(saved).save(os);
		}
		activity = Robolectric.buildActivity(Podcast2416.class).setup().get();
		AppHost.run();
	}

	/** Picks "Track info" in the row's context menu; returns dialog 3, the progress dialog. */
	private Dialog pickTrackInfo(int index) {
		ListView list = activity.getListView();
		int position = list.getHeaderViewsCount() + index;
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
		MenuItem trackInfo = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6)
				trackInfo = menu.getItem(i);
		}
		assertEquals("Track info", trackInfo.getTitle());
		activity.onContextItemSelected(trackInfo);
		return shadowOf(activity).getDialogById(3);
	}

	/** The text the track info dialog shows, each shown section's text on its own line. */
	private String shown(int index) {
		// Robolectric prepares a managed dialog only when it creates it (a device, each time it is
		// shown), and its removeDialog forgets a dialog without dismissing it.
		activity.removeDialog(2);
		pickTrackInfo(index);
		AppHost.run();
		assertNull(shadowOf(activity).getDialogById(3));
		Dialog dialog = shadowOf(activity).getDialogById(2);
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
			TextView tv = dialog.findViewById(id);
			if (tv.getVisibility() == View.VISIBLE)
				sb.append(tv.getText()).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void trackInfoShowsStreamStatsAndTags() {
		String nl = System.getProperty("line.separator");
		assertEquals("Live" + nl + nl + "Live Song\nStatus: online" + nl + "Current Listeners: 12 (9 unique)" + nl
				+ "Peak Listeners: 40" + nl + "Max Listeners: 100" + nl + "Bitrate: 128\n" + FeedHost.STREAM_URL + "\n", shown(0));
		// The app opens its own descriptor of the bundled file: one key for any descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata("bundled", METADATA_KEY_ARTIST, "Bundled Artist");
		assertEquals("Bundled\nBundled Artist\n" + BUNDLED + "\n", shown(1));
		// No artist tag: the album artist stands in.
		ShadowMediaMetadataRetriever.addMetadata(FeedHost.MEDIA + "ep1.mp3", METADATA_KEY_ALBUMARTIST, "The Host");
		assertEquals("Remote\nThe Host\n" + FeedHost.MEDIA + "ep1.mp3\n", shown(2));
	}

	@Test
	public void failuresShowTheTitleAlone() {
		assertEquals("Missing\nmissing.mp3\n", shown(3));
		assertEquals("Down\n" + down + "\n", shown(4));
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FeedHost.MEDIA + "ep1.mp3"), new IllegalArgumentException());
		assertEquals("Remote\n" + FeedHost.MEDIA + "ep1.mp3\n", shown(2));
		// No item waiting when dialog 3 opens.
		activity.showDialog(3);
		AppHost.run();
		assertEquals("Unable to get track info for that item.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledReadShowsNothing() {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Dialog progress = pickTrackInfo(2);
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		held.forEach(Runnable::run);
		AppHost.run();
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));
	}
}
