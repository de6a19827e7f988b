/*
 * Robolectric tests of the example activity. Each test builds the activity fresh and takes the ad
 * view's first child as its WebView. The tests reach the parts of the terms view and the ad view
 * by child index and drive the WebView's clients directly through touches, page-load callbacks,
 * URL overrides and a JS alert. They check what is shown and which events the activity collected.
 */
package com.daldevik.adrock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRockExampleTest {
	private AdRockExample example;
	private WebView web;

	@Before
	public void setUp() {
		example = Robolectric.buildActivity(AdRockExample.class).setup().get();
		// Child 0 of the ad view is the WebView. Other tests use children 1, 2 (the popup) and 3
		// (the countdown's holder), so a change in child order breaks them.
		web = (WebView) example.ad.getChildAt(0);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Dispatches only an ACTION_DOWN at (5, 5), with no up event. This is enough for the ad view
	 * to count a touch.
	 */
	private void touch() {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
		web.dispatchTouchEvent(down);
		// obtain() takes the event from a pool, and recycle() gives it back once it is dispatched.
		down.recycle();
	}

	@Test
	public void termsShowTitleBodyToggleAndButtons() {
		TermsView terms = example.terms;
		// Terms view children 0 to 3 are the title, the body, a scroller holding the terms text
		// (hidden at first), and the toggle link.
		View body = terms.getChildAt(1), scroller = terms.getChildAt(2);
		TextView link = (TextView) terms.getChildAt(3);
		assertEquals("Podcast2416 is FREE", text(terms.getChildAt(0)));
		assertTrue(text(body).startsWith("Thank you for downloading Podcast2416."));
		assertEquals(View.GONE, scroller.getVisibility());
		assertTrue(text(((ViewGroup) scroller).getChildAt(0)).contains("Terms of service"));

		// Each click swaps which of the body and the scroller is shown and flips the link's label,
		// so two clicks restore the start.
		link.performClick();
		assertEquals(View.VISIBLE, scroller.getVisibility());
		assertEquals(View.GONE, body.getVisibility());
		assertEquals("hide terms of service", text(link));
		link.performClick();
		assertEquals(View.GONE, scroller.getVisibility());
		assertEquals(View.VISIBLE, body.getVisibility());
		assertEquals("show terms of service", text(link));

		assertEquals("OK", text(terms.getAccept()));
		assertEquals("Cancel", text(terms.getReject()));
	}

	@Test
	public void setContentKeepsDefaultsForEmptyValuesAndAlignsRtl() {
		TermsView terms = example.terms;
		// An empty title keeps the default title, while "rtl" right-aligns the body.
		terms.setContent("", "Body", "rtl");
		assertEquals("Podcast2416 is FREE", text(terms.getChildAt(0)));
		assertEquals("Body", text(terms.getChildAt(1)));
		assertEquals(Gravity.RIGHT, ((TextView) terms.getChildAt(1)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	public void configSetsHeightDirectionAndScroll() throws Exception {
		// The example config set a height of 250, right_to_left true and enable_scroll true. The
		// popup's message (child 2, child 0) follows that direction.
		TextView message = (TextView) ((ViewGroup) example.ad.getChildAt(2)).getChildAt(0);
		assertEquals(250, web.getLayoutParams().height);
		assertEquals(Gravity.RIGHT, message.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertTrue(web.isHorizontalScrollBarEnabled());

		// A config holding only a height of 0 gives MATCH_PARENT, left alignment and no scrolling.
		// Keys left out therefore act as false, not as unchanged.
		example.ad.applyConfig(new JSONObject("{\"height\": 0}"));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
		assertEquals(Gravity.LEFT, message.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertFalse(web.isHorizontalScrollBarEnabled());
	}

	@Test
	public void loadsSrcUrlAndShowsPageOnlyWhenFinished() throws Exception {
		assertEquals("http://ads.example.com/ad.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, web.getVisibility());
		// After the first load finishes and loadAd runs again, the WebView stays hidden until the
		// main looper is idled. Only then is it shown and child 1 hidden.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		example.ad.loadAd(new JSONObject(AdRockExample.CONFIG));
		assertEquals(View.GONE, web.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, example.ad.getChildAt(1).getVisibility());
	}

	@Test
	public void adrockLinksReachListenersAndOthersLoad() {
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "adrock://close"));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://ads.example.com/next.html"));
		assertEquals(Arrays.asList("close"), example.events);
	}

	@Test
	public void pauseTimerOnFirstTouchAfterEachLoad() throws Exception {
		// Two touches give only one pause_timer event. Calling loadAd again re-arms it, so the
		// next touch gives a second one.
		touch();
		touch();
		assertEquals(Arrays.asList("pause_timer"), example.events);
		example.ad.loadAd(new JSONObject(AdRockExample.CONFIG));
		touch();
		assertEquals(Arrays.asList("pause_timer", "pause_timer"), example.events);
	}

	@Test
	public void alertShowsInPopupUntilOk() {
		// Robolectric's shadow of this JsResult records whether cancel() was called.
		JsResult result = new JsResult(null);
		ViewGroup popup = (ViewGroup) example.ad.getChildAt(2);
		assertEquals(View.GONE, popup.getVisibility());
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "http://ads.example.com/ad.html", "Hello", result));
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("Hello", text(popup.getChildAt(0)));
		assertFalse(shadowOf(result).wasCancelled());

		// The popup's button (child 1) hides the popup and cancels the JsResult.
		popup.getChildAt(1).performClick();
		assertEquals(View.GONE, popup.getVisibility());
		assertTrue(shadowOf(result).wasCancelled());
	}

	@Test
	public void countdownShowsTwoDigitsAndClearBlanks() {
		// The countdown text is three levels down: ad view child 3, then its child 2, then that
		// view's child 0.
		TextView countdown = (TextView) ((ViewGroup) ((ViewGroup) example.ad.getChildAt(3)).getChildAt(2)).getChildAt(0);
		// 9500 ms shows "09" and 12000 ms shows "12", so the value is whole seconds, rounded down
		// and padded to two digits.
		example.ad.updateCountdown(9500);
		assertEquals("09", text(countdown));
		example.ad.updateCountdown(12000);
		assertEquals("12", text(countdown));

		// clear() replaces the page with empty text/plain data.
		example.ad.clear();
		assertEquals("", shadowOf(web).getLastLoadData().data);
		assertEquals("text/plain", shadowOf(web).getLastLoadData().mimeType);
	}
}
