/*
 * Starts SetRingtoneService with an audio item, a folder and a ringtone type, then checks the
 * result broadcast and the system default it leaves. setUp registers a receiver for the
 * RINGTONE_SET and ERROR actions that collects every result. set() starts the service, runs the
 * host and takes exactly one result. assertDefault follows the type's default URI into the media
 * store, checking the type's flag column and the stored bytes.
 */
package com.mivorio.dev218177.app208037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The prefix shared by the service's action and extra names.
	 */
	private static final String PRE = "com.mivorio.dev218177.app208037.SetRingtoneService";

	private Application app;
	private final List<Intent> results = new ArrayList<Intent>();

	@Before
	public void setUp() {
		app = AppHost.start();
		// The filter Podcast2416 registers for the results.
		IntentFilter filter = new IntentFilter(PRE + ".RINGTONE_SET");
		filter.addAction(PRE + ".ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
	}

	/** Starts the service as Podcast2416.setAsRingtone does and returns the broadcast result. */
	private Intent set(String uri, AudioItem.TrackType trackType, int type) {
		AudioItem item = new AudioItem(uri, "Bell", "", "", 1, "", "", "", trackType);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PRE + ".AUDIO_ITEM", item);
		intent.putExtra(PRE + ".AUDIO_FOLDER", "tones");
		intent.putExtra(PRE + ".RINGTONE_TYPE", type);
		app.startService(intent);
		AppHost.run();
		// Each start must produce exactly one result; none, or two, fail here.
		assertEquals(1, results.size());
		return results.remove(0);
	}

	private static void write(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	/** The default of the type is the new media store entry, flagged with the type, holding the audio. */
	private void assertDefault(int type, String flag, byte[] audio) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(uri);
		Cursor cursor = app.getContentResolver().query(uri, new String[] { flag }, null, null, null);
		cursor.moveToFirst();
		assertEquals(1, cursor.getInt(0));
		cursor.close();
		InputStream in = app.getContentResolver().openInputStream(uri);
		// The buffer is one byte longer than the audio, so a stored file longer than expected
		// shows up as a count above audio.length; with 3 bytes, the read must return 3.
		byte[] read = new byte[audio.length + 1];
		assertEquals(audio.length, in.read(read));
		in.close();
		assertEquals(audio[0], read[0]);
	}

	@Test
	public void aBundledItemBecomesEachTypeOfSound() throws Exception {
		// A bundled asset tones/bell.mp3, added to the app's assets for this test.
		File zip = File.createTempFile("assets", ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("assets/tones/bell.mp3"));
		out.write(new byte[] { 7, 8, 9 });
		out.close();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), zip.getPath());

		// Types and flags pair up by index: ringtone with IS_RINGTONE, notification with
		// IS_NOTIFICATION, alarm with IS_ALARM.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM };
		for (int i = 0; i < types.length; i++) {
			// The item names bell.mp3 and the folder is tones, so the service must find
			// tones/bell.mp3 among the assets.
			assertEquals(PRE + ".RINGTONE_SET", set("bell.mp3", AudioItem.TrackType.ASSET, types[i]).getAction());
			assertDefault(types[i], flags[i], new byte[] { 7, 8, 9 });
		}
	}

	@Test
	public void aLocalFileOrTheDownloadedCopyIsSet() throws Exception {
		File local = new File(app.getFilesDir(), "chime.mp3");
		write(local, new byte[] { 1, 2 });
		assertEquals(PRE + ".RINGTONE_SET", set(local.getPath(), AudioItem.TrackType.FILE,
				RingtoneManager.TYPE_RINGTONE).getAction());
		assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, new byte[] { 1, 2 });

		String url = FeedHost.MEDIA + "ep1.mp3";
		// The cached copy goes where AudioCacheMap puts this URL, so the URL item is set from
		// these bytes.
		write(new File(new AudioCacheMap().getPath(url)), new byte[] { 3, 4, 5 });
		assertEquals(PRE + ".RINGTONE_SET", set(url, AudioItem.TrackType.URL,
				RingtoneManager.TYPE_ALARM).getAction());
		assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, new byte[] { 3, 4, 5 });
	}

	@Test
	public void aLiveStreamOrAMissingFileGivesAnError() {
		// The default before the failures, which they must leave as it was.
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		Intent stream = set(FeedHost.STREAM_URL, AudioItem.TrackType.STREAM, RingtoneManager.TYPE_RINGTONE);
		assertEquals(PRE + ".ERROR", stream.getAction());
		// A live stream cannot be set, and its error result carries a message.
		assertNotNull(stream.getStringExtra("com.mivorio.dev218177.app208037.extra.ERROR_MESSAGE"));
		assertEquals(PRE + ".ERROR", set("/no/such/file.mp3", AudioItem.TrackType.FILE,
				RingtoneManager.TYPE_RINGTONE).getAction());
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
