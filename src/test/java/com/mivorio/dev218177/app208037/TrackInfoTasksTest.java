package com.mivorio.dev218177.app208037;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;

/** The track info tasks on their own: what each reads, how each fails, and a cancel. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private StreamInfo streamInfo;
	private TrackMetadata metadata;

	@Before
	public void setUp() {
		AppHost.start();
	}

	private StreamInfo stream(String url, boolean cancel) {
		StreamTrackInfoTask task = new StreamTrackInfoTask(info -> streamInfo = info);
		task.execute(url);
		if (cancel)
			task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		return streamInfo;
	}

	@Test
	public void streamTaskReadsTheServersSevenHtml() {
		StreamInfo info = stream(FeedHost.STREAM_URL + ";stream.mp3", false);
		assertEquals("12 1 40 100 9 128 Live Song", info.getCurrentListeners() + " " + info.getStatus() + " "
				+ info.getPeakListeners() + " " + info.getMaxListeners() + " " + info.getUniqueListeners() + " "
				+ info.getBitrate() + " " + info.getDescription());
	}

	@Test
	public void unreachableServerGivesEmptyAndCancelledReadGivesNothing() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// localhost bypasses the proxy, and nothing listens on that port any more.
		assertSame(StreamInfo.empty(), stream("http://localhost:" + port + "/", false));
		streamInfo = null;
		assertNull(stream(FeedHost.STREAM_URL, true));
	}

	@Test
	public void downloadTaskReadsRemoteTagsAndFailsToEmpty() {
		String url = FeedHost.MEDIA + "ep1.mp3";
		// No artist tag: the album artist stands in.
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUMARTIST, "The Host");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Podcast2416");
		new DownloadTrackInfoTask(m -> metadata = m).execute(url);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The Host, Podcast2416", metadata.getArtist() + ", " + metadata.getAlbum());

		url = FeedHost.MEDIA + "ep2.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
		new DownloadTrackInfoTask(m -> metadata = m).execute(url);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(TrackMetadata.empty(), metadata);
	}

	@Test
	public void metadataLoadTaskReadsABundledAsset() throws Exception {
		// Any asset the app's AssetManager opens will do; the framework bundles this one.
		AssetFileDescriptor afd = AppHost.start().getAssets().openFd("images/android-logo-mask.png");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
				afd.getStartOffset(), afd.getLength()), METADATA_KEY_YEAR, "2013");
		new MetadataLoadTask(m -> metadata = m).execute(afd);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2013", metadata.getYear());
	}
}
