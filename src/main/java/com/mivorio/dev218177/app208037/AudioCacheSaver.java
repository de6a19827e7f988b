/*
 * An IntentService that writes a cache's items to a private app file with Java serialization and
 * then broadcasts SAVED or ERROR. AudioCacheLoader reads that file back in the same form.
 */
package com.mivorio.dev218177.app208037;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache in EXTRA_AUDIO_CACHE to the app's file named by EXTRA_FILENAME, then broadcasts
 * SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BCAST = "com.mivorio.dev218177.app208037.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		Intent reply = new Intent(BCAST + "SAVED");
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
			try {
				// Only the items map is written, not the listener. The loader casts what it reads
				// back to that map.
				out.writeObject(cache.items);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// On failure only the action changes, so receivers tell the outcome by the action. The
			// file name is added in either case.
			reply.setAction(BCAST + "ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(reply);
	}
}
