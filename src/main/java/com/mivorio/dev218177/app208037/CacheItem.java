/*
 * One Serializable entry of AudioCacheMap's items, written to the cache file with the rest of the
 * map. Its package-private fields are set directly by that map.
 */
package com.mivorio.dev218177.app208037;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of the audio cache: its state, saved playback position, downloaded file path and
 * whether the download is complete.
 */
public class CacheItem implements Serializable {
	/**
	 * Fixed so that files saved earlier still deserialize. A changed value makes the loader fail
	 * and broadcast ERROR.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheState {
		NONE(R.string.cache_state_none),
		READY(R.string.cache_state_ready),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.cache_state_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error),
		STREAMING(R.string.cache_state_streaming),
		PLAYING(R.string.cache_state_playing),
		PAUSED(R.string.cache_state_paused),
		STOPPED(R.string.cache_state_stopped);

		private final int textId;

		CacheState(int textId) {
			this.textId = textId;
		}

		public String getDisplayText(Context context) {
			return context.getString(textId);
		}
	}

	CacheState state = CacheState.NONE;
	int position;
	String path = "";
	boolean downloaded;

	/**
	 * Returns a new instance on each call, so changing it affects no other caller. AudioCacheMap
	 * hands it out for unknown ids without storing it.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public CacheState getState() {
		return state;
	}

	public boolean isDownloaded() {
		return downloaded;
	}
}
