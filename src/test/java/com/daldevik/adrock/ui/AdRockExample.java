/*
 * An activity that stacks a terms view over an ad view and records every event the ad view reports
 * in a list that the tests read. One parsed JSON object gives the ad view both its settings and
 * the page it loads.
 */
package com.daldevik.adrock.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.daldevik.adrock.AdRock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Example of the AdRock UI: a TermsView above an AdView2 that takes its config and its ad page
 * from one JSON object. Run through AdRockExampleTest.
 */
public class AdRockExample extends Activity {
	/**
	 * Turns on a height of 250, right-to-left text and scrolling, and names the page to load. The
	 * tests parse this again to reload.
	 */
	static final String CONFIG = "{\"height\": 250, \"right_to_left\": true, \"enable_scroll\": true,"
			+ " \"src_url\": \"http://ads.example.com/ad.html\"}";

	TermsView terms;
	AdView2 ad;
	final List<String> events = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		terms = new TermsView(this, AdRock.getInstance());
		// A height of 0 with a weight of 1 lets the terms view fill whatever height the ad view
		// leaves.
		root.addView(terms, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		ad = new AdView2(this);
		ad.addListener(new EventListener() {
			public void onEvent(String event) {
				events.add(event);
			}
		});
		// The config is a constant, so a JSONException here means the constant is malformed. It is
		// rethrown unchecked so that onCreate fails at once.
		try {
			JSONObject config = new JSONObject(CONFIG);
			ad.applyConfig(config);
			ad.loadAd(config);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		root.addView(ad);
		setContentView(root);
	}
}
