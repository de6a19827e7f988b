/*
 * Counts the app's started screens through the activity lifecycle callbacks and ends the session
 * when the count falls back to zero. register installs at most one counter for each Application it
 * sees. Only the started and stopped callbacks act; the others are empty.
 */
package com.mivorio.dev218177.app208037;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's screens as a whole: when the last started one stops, the session ends.
 * Registers once per application.
 */
final class AppLifecycleHelper implements Application.ActivityLifecycleCallbacks {
	/**
	 * Compared by identity: a different Application replaces it and gets its own new counter.
	 */
	private static Application registered;
	private int started;

	private AppLifecycleHelper() {
	}

	static void register(Activity activity) {
		Application application = activity.getApplication();
		if (application != registered) {
			registered = application;
			application.registerActivityLifecycleCallbacks(new AppLifecycleHelper());
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		started++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Stops only when the count reaches exactly 0: A starts (1), B starts (2), A stops (1), B
		// stops (0), and only then does the session stop.
		if (--started == 0)
			SessionTracker.stop();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
