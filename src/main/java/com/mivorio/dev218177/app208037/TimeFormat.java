package com.mivorio.dev218177.app208037;

/**
 * Times as "m:ss" or "h:mm:ss", and byte counts in the largest unit that fits.
 */
final class TimeFormat {
	private static final String[] UNITS = { "B", "KB", "MB", "GB" };

	private TimeFormat() {
	}

	static String formatMillis(long millis) {
		return formatSeconds(millis / 1000);
	}

	static String formatSeconds(long seconds) {
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format("%d:%02d", minutes, seconds % 60);
	}

	/**
	 * Both counts in the unit of the total, e.g. "1.5 of 12.0 MB" for "%1$.1f of %2$.1f %3$s".
	 */
	static String formatProgress(long bytes, long totalBytes, String format) {
		int unit = unitOf(totalBytes);
		return String.format(format, inUnit(bytes, unit), inUnit(totalBytes, unit), UNITS[unit]);
	}

	/**
	 * The count in its own unit, e.g. "512.0 KB" for "%.1f %s".
	 */
	static String formatSize(long bytes, String format) {
		int unit = unitOf(bytes);
		return String.format(format, inUnit(bytes, unit), UNITS[unit]);
	}

	/**
	 * Whole megabytes, rounded down.
	 */
	static int toMegabytes(long bytes) {
		return (int) (bytes / (1024 * 1024));
	}

	private static int unitOf(long bytes) {
		int unit = 0;
		for (long rest = bytes; rest >= 1024 && unit < UNITS.length - 1; rest /= 1024)
			unit++;
		return unit;
	}

	private static double inUnit(long bytes, int unit) {
		return bytes / Math.pow(1024, unit);
	}
}
