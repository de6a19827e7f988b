/*
 * Robolectric tests of the banner layout that AdHelper.createAdView builds on a plain activity.
 * They check that a received banner shows and takes space, that a failed one collapses to zero
 * height, and that a house ad can take the banner's place. The analytics hits are read from
 * Tracker.HITS in the order they were sent.
 */
package com.mivorio.dev218177.app208037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ad layout as the list screen makes it (AdHelper.createAdView). */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		AnalyticsHelper.initTracking(activity);
		GoogleAnalytics.getInstance(activity).setAppOptOut(false);
		// Opt-out is turned off and the list cleared, so each test's first hit is at index 0.
		Tracker.HITS.clear();
	}

	@After
	public void tearDown() {
		// serverError is static, so it is reset here to stop a failure set by one test from
		// reaching the next.
		AdView.serverError = null;
	}

	private View loadBanner() {
		View adLayout = AdHelper.createAdView(activity.getLayoutInflater());
		// Idling the main looper lets the banner's load finish and its listener run before
		// anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		return adLayout;
	}

	private static int measuredHeight(View view) {
		// Measured at an exact width of 480 with unbounded height, so a height of 0 means the
		// layout hid its space.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		return view.getMeasuredHeight();
	}

	@Test
	public void receivedBannerShowsAndItsResultAndClickAreTracked() {
		View adLayout = loadBanner();
		assertTrue(measuredHeight(adLayout) > 0);
		adLayout.findViewById(R.id.adView).performClick();
		// The hit for the received ad comes first and the hit for the click second.
		assertEquals("event AdMob/Received/com.mivorio.dev218177.app208037/null", Tracker.HITS.get(0));
		assertEquals("event AdMob/Clicked/com.mivorio.dev218177.app208037/null", Tracker.HITS.get(1));
	}

	@Test
	public void failedBannerHidesItsSpace() {
		// NO_FILL makes the next load fail with nothing received.
		AdView.serverError = AdRequest.ErrorCode.NO_FILL;
		View adLayout = loadBanner();
		assertEquals(0, measuredHeight(adLayout));
		assertEquals("event AdMob/Failed (Nothing Received)/com.mivorio.dev218177.app208037/null", Tracker.HITS.get(0));
	}

	@Test
	public void houseAdTakesTheBannersPlaceAndOpensTheSite() {
		View adLayout = loadBanner();
		// A failed load reported to this listener, which was given the layout, hides the banner
		// and shows the house ad in its place.
		new MobclixAdListener(adLayout).onFailedLoad(null, 0);
		assertEquals(View.GONE, adLayout.findViewById(R.id.adView).getVisibility());
		View houseAd = adLayout.findViewById(R.id.mivorio_ad);
		assertEquals(View.VISIBLE, houseAd.getVisibility());
		// Clicking the house ad starts an ACTION_VIEW intent for the site.
		houseAd.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://www.mivorio.com", opened.getDataString());
	}
}
