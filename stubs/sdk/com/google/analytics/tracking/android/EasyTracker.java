// Stand-in for Google Analytics' EasyTracker (com.google.analytics.tracking.android): one tracker for the
// app, a screen view on each activity start.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static Tracker tracker;

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
		if (tracker == null)
			tracker = GoogleAnalytics.getInstance(context).getTracker("ga_trackingId");
	}

	public void activityStart(Activity activity) {
		setContext(activity);
		tracker.sendView(activity.getClass().getName());
	}

	/** Hits are sent as they are made, so nothing is left to do. */
	public void activityStop(Activity activity) {
	}
}
