// Stand-in for Google Analytics v3's Tracker (com.google.analytics.tracking.android), obfuscated names as
// the app calls them. Hits are logged and kept in HITS ("screen <path>", "event <category>/<action>/<label>/
// <value>"), none while the app has opted out.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

	/** setAnonymizeIp */
	public void a(boolean anonymize) {
		anonymizeIp = anonymize;
	}

	/** setAppVersion */
	public void b(String version) {
		appVersion = version;
	}

	/** sendView */
	public void c(String screen) {
		send("screen " + screen);
	}

	/** sendEvent */
	public void a(String category, String action, String label, Long value) {
		send("event " + category + "/" + action + "/" + label + "/" + value);
	}

	/** sendException */
	void sendException(String description, boolean fatal) {
		send("exception " + description + "/" + fatal);
	}

	private void send(String hit) {
		if (analytics.isOptedOut())
			return;
		Log.i("GAv3", trackingId + " " + appVersion + (anonymizeIp ? " anonymized: " : ": ") + hit);
		HITS.add(hit);
	}
}
