/*
 * Opens the preferences activity under Robolectric and checks that choices made there reach the
 * code that reads them. The play mode must come back from PodcastPreferences.getPlayMode, and the
 * analytics checkbox must stay in step with the tracker's opt-out flag in both directions. Taps go
 * through the activity's ListView, and the main looper is idled after each so that click handlers
 * and dialogs run.
 */
package com.mivorio.dev218177.app208037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.analytics.tracking.android.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	private PodcastPreferences open() {
		PodcastPreferences prefs = Robolectric.setupActivity(PodcastPreferences.class);
		// Idling the main looper lets work the activity posted while opening finish.
		shadowOf(Looper.getMainLooper()).idle();
		return prefs;
	}

	/** Picks an entry of the screen's list as a tap would. */
	private static void tap(PodcastPreferences prefs, String key) {
		ListView list = prefs.getListView();
		// Every row is checked, so an unknown key clicks nothing and a key found on two rows
		// clicks both.
		for (int i = 0; i < list.getCount(); i++)
			if (key.equals(((android.preference.Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playModePickedIsWhatTheScreensRead() {
		Application app = RuntimeEnvironment.getApplication();
		// Before any choice is made, the play mode reads as STREAM.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));
		PodcastPreferences prefs = open();
		tap(prefs, "PLAY_MODE");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's second entry, index 1, is the one that stores DOWNLOAD.
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));
	}

	@Test
	public void analyticsCheckboxAndOptOutStayInStep() {
		Application app = RuntimeEnvironment.getApplication();
		AnalyticsHelper.initTracking(app);
		PodcastPreferences prefs = open();
		CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference("ENABLE_ANALYTICS");
		assertTrue(box.isChecked());

		// Unticking opts out: nothing more reaches analytics.
		tap(prefs, "ENABLE_ANALYTICS");
		assertFalse(box.isChecked());
		// Hits are cleared so that only those logged after unticking are counted.
		Tracker.HITS.clear();
		AnalyticsHelper.logEvent("Podcast", "Refresh", null);
		assertTrue(Tracker.HITS.isEmpty());

		// An opt-out change from the library side ticks the box and the stored flag again.
		AnalyticsTracker.getInstance().setOptOut(false);
		assertTrue(box.isChecked());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ENABLE_ANALYTICS", false));
		AnalyticsHelper.logEvent("Podcast", "Refresh", null);
		// The hit joins category, action, the app's package and the label, with a null label
		// printed as null.
		assertEquals("event Podcast/Refresh/com.mivorio.dev218177.app208037/null", Tracker.HITS.get(0));
	}
}
