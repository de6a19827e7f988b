/*
 * Static front for two analytics paths, each gated by its own flag: the EasyTracker path and the
 * AnalyticsTracker singleton. Each track call forwards to whichever paths are on, so trackEvent
 * can send one event through each. Until initTracking has given the singleton a tracker, its sends
 * are dropped by the null-tracker checks. The ENABLE_ANALYTICS preference and the library opt-out
 * are kept in step both ways: the checkbox sets the opt-out, and the opt-out callback rewrites the
 * stored value and the checkbox.
 */
package com.mivorio.dev218177.app208037;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

@SuppressWarnings("deprecation")
public final class AnalyticsHelper {
	/**
	 * With these defaults only the AnalyticsTracker path runs; every EasyTracker branch below is
	 * skipped.
	 */
	private static boolean easyTrackerEnabled = false;
	private static boolean analyticsEnabled = true;
	
	static boolean isEnabled() {
		// True if either path is on; setupPreferences adds the analytics preference screen only
		// then.
		return easyTrackerEnabled || analyticsEnabled;
	}
	
	static void initTracking(Context context) {
		if(easyTrackerEnabled) EasyTracker.getInstance().setContext(context);
		if(analyticsEnabled) AnalyticsTracker.getInstance().init(context);
	}
	
	static void trackScreen(Activity activity, String path) {
		if(easyTrackerEnabled) EasyTracker.getInstance().activityStart(activity);
		if(analyticsEnabled) AnalyticsTracker.getInstance().trackScreen(path);
	}
	
	static void stopActivity(Activity activity) {
		if(easyTrackerEnabled) EasyTracker.getInstance().activityStop(activity);
		if(analyticsEnabled) AnalyticsTracker.getInstance().sendEmptyEvent();
	}
	
	/**
	 * sendScreenView reaches only EasyTracker and logScreenView only AnalyticsTracker; sendEvent
	 * and logEvent split the two paths the same way.
	 */
	static void sendScreenView(String path) {
		if(easyTrackerEnabled) {
			EasyTracker.getInstance();
			EasyTracker.getTracker().sendView(path);
		}
	}
	
	static void logScreenView(String path) {
		if(analyticsEnabled) AnalyticsTracker.getInstance().sendScreenView(path);
	}
	
	static void sendEvent(String category, String action, String label) {
		if(easyTrackerEnabled) {
			EasyTracker.getInstance();
			EasyTracker.getTracker().sendEvent(category, action, label, null);
		}
	}
	
	static void logEvent(String category, String action, String label) {
		if(analyticsEnabled) {
			Tracker tracker = AnalyticsTracker.getInstance().getTracker();
			// A null label is replaced with the package name, so this path never sends a null
			// label, while sendEvent passes a null label through unchanged.
			if(tracker != null) 
				tracker.sendEvent(category, action, label != null ? label : "com.mivorio.dev218177.app208037", null);
		}
	}
	
	/**
	 * One call can produce two events, one per enabled path; the ad and Shown helpers below all
	 * pass a null label, which only logEvent replaces.
	 */
	static void trackEvent(String category, String action, String label) {
		sendEvent(category, action, label);
		logEvent(category, action, label);
	}
	
	static void trackAdClicked() {
		trackEvent("AdMob", "Clicked", null);
	}
	
	static void trackAdReceived() {
		trackEvent("AdMob", "Received", null);
	}
	
	static void trackAdFailed() {
		trackEvent("AdMob", "Failed (Nothing Received)", null);
	}
	
	static void trackTapgageShown() {
		trackEvent("Tapgage", "Shown", null);
	}
	
	static void setupPreferences(final SherlockPreferenceActivity preferenceActivity) {
		// When both paths are off nothing is added, so the ENABLE_ANALYTICS preference is absent
		// from the screen.
		if(!AnalyticsHelper.isEnabled()) return;
		
		preferenceActivity.addPreferencesFromResource(R.xml.analytics_prefs);
		
		final CheckBoxPreference pref = (CheckBoxPreference)preferenceActivity.findPreference("ENABLE_ANALYTICS");
		if(pref != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preferenceActivity);
			if(prefs != null) {
				// Asks the library for the current opt-out state; when it answers, the inverse is
				// written to ENABLE_ANALYTICS and the box is ticked to match. Before init has
				// created the GoogleAnalytics instance, registerOptOutListener does nothing.
				AnalyticsTracker.getInstance().registerOptOutListener(new AnalyticsTracker.OptOutListener() {
					@Override
					public void onOptOutChanged(boolean optedOut) {
						final boolean enabled = !optedOut;
						final Editor prefEditor = prefs.edit();
						prefEditor.putBoolean("ENABLE_ANALYTICS", enabled);
						prefEditor.commit();
						pref.setChecked(enabled);
					}
				});
			}
			pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final boolean enabled = ((Boolean)newValue).booleanValue();
					// Unchecking opts the app out; returning true lets the checkbox store its new
					// value.
					AnalyticsTracker.getInstance().setOptOut(!enabled);
					return true;
				}
			});
		}
	}
	
	/**
	 * Only stores the preference; the two static path flags and the library opt-out are left
	 * unchanged.
	 */
	static void setAnalyticsEnabled(Context context, boolean enabled) {
		if(context != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if(prefs != null) {
				final Editor prefEditor = prefs.edit();
				prefEditor.putBoolean("ENABLE_ANALYTICS", enabled);
				prefEditor.commit();
			}
		}
	}
	
	static boolean isAnalyticsEnabled(Context context) {
		boolean enabled = false;
		if(context != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if(prefs != null)
				enabled = prefs.getBoolean("ENABLE_ANALYTICS", true);
		}
		return enabled;
	}
	
}
