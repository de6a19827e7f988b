package com.mivorio.dev218177.app208037;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache from the app's file named by EXTRA_FILENAME and broadcasts LOADED with it in
 * EXTRA_AUDIO_CACHE, or ERROR, with the file name. A file not written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BCAST = "com.mivorio.dev218177.app208037.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent reply = new Intent(BCAST + "LOADED");
		try {
			AudioCacheMap cache = new AudioCacheMap();
			try {
				ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
				try {
					cache.items = (HashMap<String, CacheItem>) in.readObject();
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				// Nothing saved yet.
			}
			reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		} catch (IOException | ClassNotFoundException e) {
			reply.setAction(BCAST + "ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(reply);
	}
}
