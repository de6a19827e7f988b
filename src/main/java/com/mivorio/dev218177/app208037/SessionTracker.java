package com.mivorio.dev218177.app208037;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Times how long the app's screens are open: a session starts with the first screen started and ends
 * when AppLifecycleHelper sees the last one stop, which sends its length in seconds to analytics.
 */
final class SessionTracker {
	private static long startedAt;

	private SessionTracker() {
	}

	static void start(Activity activity) {
		if (startedAt == 0)
			startedAt = SystemClock.elapsedRealtime();
	}

	static void stop() {
		if (startedAt != 0) {
			long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
			startedAt = 0;
			AnalyticsTracker.getInstance().sendEvent("Session", "Length", null, seconds);
		}
	}
}
