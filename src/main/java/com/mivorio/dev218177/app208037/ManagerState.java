package com.mivorio.dev218177.app208037;

/**
 * The statuses Podcast2416_PlaylistManager sets and broadcasts by name.
 */
public enum ManagerState {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, CANCELLED_LOADING, ERROR_LOADING,
	EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
