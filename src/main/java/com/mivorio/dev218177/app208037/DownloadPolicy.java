package com.mivorio.dev218177.app208037;

import android.os.Environment;

/**
 * Whether downloads may go ahead: they need mounted, writable external storage.
 */
public final class DownloadPolicy {
	private DownloadPolicy() {
	}

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloading and deleting cached files. */
	public static boolean isAllowed() {
		return isStorageAvailable();
	}

	/** Starting the downloads that are queued. */
	public static boolean isDownloadAllowed() {
		return isStorageAvailable();
	}
}
