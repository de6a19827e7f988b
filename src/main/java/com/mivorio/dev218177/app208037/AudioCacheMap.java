package com.mivorio.dev218177.app208037;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;

/**
 * The cache the service keeps: one CacheItem per uri. It travels to the saver and back from the
 * loader as a Parcelable; its items are written to the cache file as a Serializable.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheChangeListener listener;

	public AudioCacheMap() {
	}

	private CacheItem item(String id) {
		CacheItem item = items.get(id);
		if (item == null) {
			item = new CacheItem();
			items.put(id, item);
		}
		return item;
	}

	@Override
	public String getName() {
		return new File(Environment.getExternalStorageDirectory(), "Podcast2416").getPath();
	}

	/** The local copy's file: the URL's file name behind a hash of the whole URI, so that each URI has its own. */
	@Override
	public String getPath(String uri) {
		return new File(getName(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
	}

	@Override
	public void putInt(String id, int value) {
		item(id).position = value;
	}

	@Override
	public int getInt(String id) {
		return hasItem(id) ? items.get(id).position : 0;
	}

	@Override
	public void putItem(String id, CacheItem.CacheState state) {
		item(id).state = state;
		if (listener != null)
			listener.onItemChanged(id, state);
	}

	@Override
	public void putIntItem(String id, int value, CacheItem.CacheState state) {
		putInt(id, value);
		putItem(id, state);
	}

	@Override
	public boolean hasItem(String id) {
		return items.containsKey(id);
	}

	/** True when the downloaded copy of the item is there. */
	@Override
	public boolean isDownloaded(String id) {
		return hasItem(id) && items.get(id).downloaded;
	}

	@Override
	public CacheItem.CacheState getItemType(String id) {
		return getItem(id).state;
	}

	@Override
	public void putString(String id, String value) {
		item(id).path = value;
	}

	/** The downloaded file's path. */
	@Override
	public String getString(String id) {
		return getItem(id).path;
	}

	@Override
	public void putBoolean(String id, boolean value) {
		item(id).downloaded = value;
	}

	@Override
	public String getText(String id) {
		return getItemType(id).name();
	}

	@Override
	public void addListener(CacheChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public CacheItem getItem(String id) {
		return hasItem(id) ? items.get(id) : CacheItem.empty();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(items);
	}

	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.items = (HashMap<String, CacheItem>) in.readSerializable();
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
