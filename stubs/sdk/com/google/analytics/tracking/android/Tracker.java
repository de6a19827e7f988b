// Stand-in for Google Analytics' Tracker (com.google.analytics.tracking.android). Hits are
// logged and kept in HITS ("screen <path>", "event <category>/<action>/<label>/<value>"), none while the app
// has opted out.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each send method builds a text hit and passes it to send, which checks the stored opt-out first,
 * then only logs and records it, unlike the real Tracker, which sends hits to Google Analytics.
 */
public class Tracker {
	public static final List<String> HITS = Collections.synchronizedList(new ArrayList<String>());

	private final GoogleAnalytics analytics;
	private final String trackingId;
	private boolean anonymizeIp;
	private String appVersion;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void setAnonymizeIp(boolean anonymize) {
		anonymizeIp = anonymize;
	}

	public void setAppVersion(String version) {
		appVersion = version;
	}

	public void sendView(String screen) {
		send("screen " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		send("event " + category + "/" + action + "/" + label + "/" + value);
	}

	void sendException(String description, boolean fatal) {
		send("exception " + description + "/" + fatal);
	}

	private void send(String hit) {
		if (analytics.isOptedOut())
			return;
		Log.i("GoogleAnalytics", trackingId + " " + appVersion + (anonymizeIp ? " anonymized: " : ": ") + hit);
		HITS.add(hit);
	}
}
