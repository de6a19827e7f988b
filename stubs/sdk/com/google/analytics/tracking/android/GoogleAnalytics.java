// Stand-in for Google Analytics v3's GoogleAnalytics (com.google.analytics.tracking.android), obfuscated
// names as the app calls them. One per process; the app-level opt-out is kept in the app's preferences and
// every opt-out callback hears the state when it asks and on each change.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
	public interface AppOptOutCallback {
		void a(boolean optedOut);
	}

	private static final GoogleAnalytics instance = new GoogleAnalytics();
	private final List<AppOptOutCallback> callbacks = new ArrayList<AppOptOutCallback>();
	private Context context;

	/** getInstance */
	public static GoogleAnalytics a(Context context) {
		instance.context = context.getApplicationContext();
		return instance;
	}

	/** getTracker */
	public Tracker a(String trackingId) {
		return new Tracker(this, trackingId);
	}

	/** requestAppOptOut: the callback hears the state now and on every change. */
	public void a(AppOptOutCallback callback) {
		callbacks.add(callback);
		callback.a(isOptedOut());
	}

	/** setAppOptOut */
	public void b(boolean optOut) {
		prefs().edit().putBoolean("gaOptOut", optOut).commit();
		for (AppOptOutCallback callback : new ArrayList<AppOptOutCallback>(callbacks))
			callback.a(optOut);
	}

	boolean isOptedOut() {
		return prefs().getBoolean("gaOptOut", false);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("google_analytics", Context.MODE_PRIVATE);
	}
}
