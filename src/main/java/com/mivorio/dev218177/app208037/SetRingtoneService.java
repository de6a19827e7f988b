package com.mivorio.dev218177.app208037;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an item's audio the device's ringtone, notification sound or alarm sound: copies it to the
 * folder where the system keeps such sounds, adds it to the media store with the flag of its type
 * and sets it as the default of that type. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	private static final String PRE = "com.mivorio.dev218177.app208037.SetRingtoneService";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev218177.app208037.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PRE + ".AUDIO_ITEM");
		String folder = intent.getStringExtra(PRE + ".AUDIO_FOLDER");
		int type = intent.getIntExtra(PRE + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		Intent result = new Intent(PRE + ".RINGTONE_SET");
		try {
			InputStream in = openAudio(item, folder);
			try {
				Uri uri = store(in, Uri.parse(item.getUri()).getLastPathSegment(), item.getTitle(), type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			result = new Intent(PRE + ".ERROR");
			result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * Opens the item's audio: the bundled asset in the playlist's folder, the local file, or the
	 * downloaded copy. A live stream has no file to copy.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.getType().isLiveStream()) {
			throw new FileNotFoundException("A live stream can't be set");
		}
		String path = item.getUri();
		if (item.isAsset()) {
			if (folder != null && !"".equals(folder)) {
				path = folder + "/" + path;
			}
			return getAssets().open(path);
		}
		if (!item.isLocalFile()) {
			path = new AudioCacheMap().getPath(path);
		}
		return new FileInputStream(Uri.parse(path).getPath());
	}

	/**
	 * Copies the audio into the sounds folder of the type, adds it to the media store and returns
	 * its entry. From API 29 the media store places the file, and it is written through the store.
	 */
	private Uri store(InputStream in, String name, String title, int type) throws IOException {
		String dir = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.Media.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			dir = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			dir = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(flag, true);

		ContentResolver resolver = getContentResolver();
		File file = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		}
		else {
			file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
			file.getParentFile().mkdirs();
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
		}
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("Could not add " + name + " to the media store");
		}
		OutputStream out = (file == null) ? resolver.openOutputStream(uri) : new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		}
		finally {
			out.close();
		}
		return uri;
	}
}
