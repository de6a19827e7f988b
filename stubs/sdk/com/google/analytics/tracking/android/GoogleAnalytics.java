// Stand-in for Google Analytics' GoogleAnalytics (com.google.analytics.tracking.android). One per process;
// the app-level opt-out is kept in the app's preferences and every opt-out callback hears the state when it asks and on each change.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
	public interface AppOptOutCallback {
		void reportAppOptOut(boolean optedOut);
	}

	private static final GoogleAnalytics instance = new GoogleAnalytics();
	private final List<AppOptOutCallback> callbacks = new ArrayList<AppOptOutCallback>();
	private Context context;

	public static GoogleAnalytics getInstance(Context context) {
		instance.context = context.getApplicationContext();
		return instance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	/** The callback hears the state now and on every change. */
	public void requestAppOptOut(AppOptOutCallback callback) {
		callbacks.add(callback);
		callback.reportAppOptOut(isOptedOut());
	}

	public void setAppOptOut(boolean optOut) {
		prefs().edit().putBoolean("gaOptOut", optOut).commit();
		for (AppOptOutCallback callback : new ArrayList<AppOptOutCallback>(callbacks))
			callback.reportAppOptOut(optOut);
	}

	boolean isOptedOut() {
		return prefs().getBoolean("gaOptOut", false);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("google_analytics", Context.MODE_PRIVATE);
	}
}
