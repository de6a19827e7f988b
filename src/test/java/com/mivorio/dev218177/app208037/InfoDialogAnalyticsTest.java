/*
 * Opens the episode screen with no extras and checks what reaches the analytics Tracker's recorded
 * hits and what the about item shows. setUp turns opt-out off and empties HITS so each test starts
 * from an empty record.
 */
package com.mivorio.dev218177.app208037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The informational item and analytics as the episode screen uses them. */
@RunWith(RobolectricTestRunner.class)
public class InfoDialogAnalyticsTest {
	private Application app;

	@Before
	public void setUp() {
		app = AppHost.start();
		GoogleAnalytics.getInstance(app).setAppOptOut(false);
		Tracker.HITS.clear();
	}

	private ActivityController<Podcast2416_Episode> open() {
		ActivityController<Podcast2416_Episode> controller = Robolectric.buildActivity(Podcast2416_Episode.class,
				new Intent(app, Podcast2416_Episode.class)).setup();
		AppHost.run();
		return controller;
	}

	@Test
	public void screenViewsAndEventsReachAnalyticsUnlessOptedOut() {
		open().stop();
		// Opening and stopping records one screen view and one event; once opt-out is set through
		// AnalyticsTracker, the same steps record nothing.
		assertEquals("[screen Podcast Episode, event ///0]", Tracker.HITS.toString());
		AnalyticsTracker.getInstance().setOptOut(true);
		Tracker.HITS.clear();
		open().stop();
		assertTrue(Tracker.HITS.isEmpty());
	}

	@Test
	public void informationalItemOpensDialog0() {
		Podcast2416_Episode screen = open().get();
		Menu menu = new MenuBuilder(screen);
		// The menu goes through the platform panel path; onMenuItemSelected returns true once the
		// item is handled, and the dialog shows after the looper idles.
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.about)));
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Podcast2416 1.0\nhttp://www.mivorio.com", shadowOf(dialog).getMessage().toString());
	}
}
