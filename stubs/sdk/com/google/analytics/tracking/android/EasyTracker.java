// Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android), obfuscated names
// as the app calls them: one tracker for the app, a screen view on each activity start.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static Tracker tracker;

	/** getInstance */
	public static EasyTracker a() {
		return instance;
	}

	/** getTracker */
	public static Tracker b() {
		return tracker;
	}

	/** setContext */
	public void a(Context context) {
		if (tracker == null)
			tracker = GoogleAnalytics.a(context).a("ga_trackingId");
	}

	/** activityStart */
	public void a(Activity activity) {
		a((Context) activity);
		tracker.c(activity.getClass().getName());
	}

	/** activityStop: hits are sent as they are made, so nothing is left to do. */
	public void b(Activity activity) {
	}
}
