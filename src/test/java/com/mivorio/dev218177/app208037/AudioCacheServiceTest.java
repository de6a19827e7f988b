/*
 * Robolectric tests of the audio cache service, used the way the screens use it. Each test starts
 * the host, binds the service through its START action and points it at a cache file. It then
 * sends download and delete intents and lets AppHost.run carry them out. Results are checked
 * through the service's item states and paths, the files on disk and the broadcasts sent. The feed
 * host serves the episode, a slow URL and an HTML page.
 */
package com.mivorio.dev218177.app208037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.mivorio.dev218177.app208037.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix for the action and extra names that the tests spell out in full.
	 */
	private static final String PRE = "com.mivorio.dev218177.app208037.";
	private static final String EP1 = FeedHost.MEDIA + "ep1.mp3";
	private Application app;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = AppHost.start();
		cache = bind();
	}

	/** Starts and binds the service as the screens do, and loads the cache file as they ask. */
	private AudioCacheService bind() {
		app.startService(new Intent(PRE + "AudioCache.action.START").setPackage(app.getPackageName()));
		// A one-slot array lets the anonymous connection hand the bound service back out.
		final AudioCacheService[] bound = new AudioCacheService[1];
		app.bindService(new Intent(PRE + "AudioCache.action.START").setPackage(app.getPackageName()),
				new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder binder) {
						// The binder comes from AppHost, so getService returns the host's single
						// instance of the service.
						bound[0] = (AudioCacheService) ((AudioBinder) binder).getService();
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
		// The first run completes the bind and fills bound[0]. switchCache then loads the named
		// cache file, and the second run lets any work it started finish.
		AppHost.run();
		bound[0].switchCache("Podcast2416_cache.dat");
		AppHost.run();
		return bound[0];
	}

	/** The list screen's Download / Download and play. */
	private void startDownload(String uri, boolean autoPlay) {
		app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD).setPackage(app.getPackageName())
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay));
	}

	/**
	 * Keeps every broadcast sent since start that has the given action, in the order sent.
	 */
	private List<Intent> broadcasts(String action) {
		List<Intent> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				sent.add(intent);
		return sent;
	}

	private Intent lastBroadcast(String action) {
		List<Intent> sent = broadcasts(action);
		// Returns null when no such broadcast was sent, which the cancel test checks for the error
		// broadcast.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	@Test
	public void downloadAndPlayEndsDownloadedWithTheFileInTheCacheFolder() {
		startDownload(EP1, true);
		AppHost.run();
		// getString gives the item's stored path, which must lie directly inside the folder named
		// by getName.
		File file = new File(cache.getString(EP1));
		assertEquals(CacheState.DOWNLOADED, cache.getItemType(EP1));
		assertTrue(cache.isDownloaded(EP1));
		assertEquals(new File(cache.getName()), file.getParentFile());
		assertEquals(FeedHost.EPISODE_BYTES, file.length());
		// The last downloaded broadcast carries the autoplay flag that was passed to the download.
		assertTrue(lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED).getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		// The episode screen's "Downloading x of y": bytes so far of the size the server gives.
		List<Intent> progress = broadcasts(PRE + "FileDownloader.broadcast.PROGRESS");
		// The first progress count is below the full size and the last one equals it, so at least
		// two progress broadcasts were sent, each giving the server's total.
		assertTrue(progress.get(0).getLongExtra(PRE + "extra.PROGRESS_BYTES", 0) < FeedHost.EPISODE_BYTES);
		for (Intent p : progress)
			assertEquals(FeedHost.EPISODE_BYTES, p.getLongExtra(PRE + "extra.TOTAL_BYTES", 0));
		assertEquals(FeedHost.EPISODE_BYTES, progress.get(progress.size() - 1).getLongExtra(PRE + "extra.PROGRESS_BYTES", 0));
	}

	@Test
	public void aSecondDownloadOfAPresentFileGivesAlreadyInCache() {
		startDownload(EP1, false);
		AppHost.run();
		// A second download of a file already present sends ALREADY_IN_CACHE with the same path
		// and leaves the item READY, not DOWNLOADED.
		cache.download(EP1, false, false);
		AppHost.run();
		assertEquals(cache.getString(EP1),
				lastBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(CacheState.READY, cache.getItemType(EP1));
	}

	@Test
	public void cancelEndsCancelledAndTheDownloadQueuedBehindStillRuns() throws InterruptedException {
		// The slow URL is queued first, so EP1 waits behind it.
		startDownload(FeedHost.SLOW_URL, false);
		startDownload(EP1, false);
		AppHost.deliver();
		// Polls up to 100 times, 20 ms apart (about 2 s), idling the main looper each time so that
		// state changes posted there land, until the slow item is DOWNLOADING.
		for (int i = 0; i < 100 && cache.getItemType(FeedHost.SLOW_URL) != CacheState.DOWNLOADING; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Cancelling mid-download must leave the item CANCELLED with no file and no error
		// broadcast, while the queued EP1 still finishes.
		cache.cancelDownload(FeedHost.SLOW_URL);
		AppHost.run();
		assertEquals(CacheState.CANCELLED, cache.getItemType(FeedHost.SLOW_URL));
		assertFalse(new File(cache.getString(FeedHost.SLOW_URL)).exists());
		assertNull(lastBroadcast(AudioCacheService.BROADCAST_ERROR));
		assertEquals(CacheState.DOWNLOADED, cache.getItemType(EP1));
	}

	@Test
	public void anHtmlAnswerEndsErrorWithItsMessage() {
		// This URL answers with an HTML page. The error broadcast's file extra names the text/html
		// type, and no file is kept.
		startDownload(FeedHost.PAGE_URL, false);
		AppHost.run();
		assertEquals(CacheState.ERROR, cache.getItemType(FeedHost.PAGE_URL));
		assertTrue(lastBroadcast(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
		assertFalse(new File(cache.getString(FeedHost.PAGE_URL)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndGivesDeleted() {
		startDownload(EP1, false);
		AppHost.run();
		String path = cache.getString(EP1);
		// Delete is requested through an ACTION_DELETE intent, as the downloads are, not by a
		// direct call.
		app.startService(new Intent(AudioCacheService.ACTION_DELETE).setPackage(app.getPackageName())
				.putExtra(AudioCacheService.EXTRA_FROM_URI, EP1));
		AppHost.run();
		assertFalse(new File(path).exists());
		assertFalse(cache.isDownloaded(EP1));
		assertEquals(path, lastBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
	}

	@Test
	public void statesAndPositionSurviveARestart() {
		startDownload(EP1, false);
		AppHost.run();
		// Stores position 1234 together with the PAUSED state.
		cache.putIntItem(EP1, 1234, CacheState.PAUSED);
		// The service is destroyed, the host restarted and the service bound again, so the state
		// and position checked below come from the reloaded cache file.
		cache.onDestroy();
		AppHost.run();
		app = AppHost.start();
		cache = bind();
		assertEquals(CacheState.PAUSED, cache.getItemType(EP1));
		assertEquals(1234, cache.getInt(EP1));
		assertTrue(cache.isDownloaded(EP1));
	}
}
