/*
 * Contract for a keyed store of cached items and simple values, where each item carries a
 * CacheItem.CacheState and registered listeners hear of state changes by key.
 */
package com.mivorio.dev218177.app208037;

public interface CacheStore {
	public static interface CacheChangeListener {
		void onItemChanged(String key, CacheItem.CacheState newState);
	}

	void putInt(String id, int value);
	int getInt(String id);

	void putItem(String id, CacheItem.CacheState state);
	void putIntItem(String id, int value, CacheItem.CacheState state);
	boolean hasItem(String id);
	boolean isDownloaded(String id);
	CacheItem.CacheState getItemType(String id);
	
	void putString(String id, String value);
	String getString(String id);
	void putBoolean(String id, boolean value);
	
	String getText(String id);
	String getPath(String id);
	
	void addListener(CacheChangeListener listener); 
	
	CacheItem getItem(String id);
	
	String getName();
}
