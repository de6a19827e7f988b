/*
 * A lazily created singleton wraps one GoogleAnalytics tracker. init builds the tracker from the
 * application context. On a call that finds no stored context and ends with a tracker, it also
 * registers an opt-out callback that stores the inverse through AnalyticsHelper, sets the dispatch
 * period and chains an exception reporter in front of the previous default handler. Until init has
 * produced a tracker, or while the static enabled flag is false, the send methods do nothing.
 */
package com.mivorio.dev218177.app208037;

import android.content.Context;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

@SuppressWarnings("deprecation")
public final class AnalyticsTracker {
	private Context appContext;
	private GoogleAnalytics analytics;
	private Tracker tracker;

	private static boolean enabled = true;

	public static AnalyticsTracker getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * The instance is built when getInstance first touches this holder, and class initialisation
	 * makes that creation thread-safe.
	 */
	private static final class SingletonHolder {
		public static final AnalyticsTracker instance = new AnalyticsTracker();
	}

	private AnalyticsTracker() {
	}

	public interface OptOutListener {
		public void onOptOutChanged(boolean optedOut);
	}

	public void init(Context context) {
		// Read before the fields are set. It is true only until a call stores a context, so later
		// calls refresh the tracker without adding another opt-out callback or wrapping the
		// exception handler again.
		boolean initComponents = this.appContext == null;
		if (context != null && enabled) {
			// The application context is stored rather than the caller's, so an activity passed in
			// is not held.
			this.appContext = context.getApplicationContext();
			this.analytics = GoogleAnalytics.getInstance(context);
			this.tracker = this.analytics.getTracker("UA-XXXXXXXX-X");
			this.tracker.setAnonymizeIp(true);
			this.tracker.setAppVersion("3.0.7");
		}

		if (initComponents && this.tracker != null) {
			registerOptOutListener(new OptOutListener() {
				@Override
				public void onOptOutChanged(boolean optedOut) {
					AnalyticsTracker.getInstance().setAnalyticsEnabled(
							!optedOut);
				}
			});

			// The reporter wraps whatever default handler was set before, so an uncaught exception
			// is reported through the tracker and then handed on to that handler.
			GAServiceManager.getInstance().setDispatchPeriod(300);
			// initialize the exception handler class and pass in the default
			// handler
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(
					this.tracker, GAServiceManager.getInstance(), Thread
							.getDefaultUncaughtExceptionHandler()));
		}
	}
	
	public void setOptOut(boolean disable) {
		if (this.analytics != null)
			this.analytics.setAppOptOut(disable);
	}
	
	/**
	 * The listener runs when the library reports the opt-out state; with no GoogleAnalytics
	 * instance yet, it is dropped and never called.
	 */
	public void registerOptOutListener(final OptOutListener listener) {
		if (this.analytics != null)
			this.analytics
					.requestAppOptOut(new GoogleAnalytics.AppOptOutCallback() {
						@Override
						public void reportAppOptOut(boolean optedOut) {
							listener.onOptOutChanged(optedOut);
						}
					});
	}	
	
	/**
	 * Writes through AnalyticsHelper using the stored application context; before init that
	 * context is null and nothing is written.
	 */
	public void setAnalyticsEnabled(boolean enable) {
		AnalyticsHelper.setAnalyticsEnabled(this.appContext, enable);
	}

	public Tracker getTracker() {
		return this.tracker;
	}

	public void trackScreen(String path) {
		this.sendScreenView(path);
	}

	public void sendEmptyEvent() {
		this.sendEvent("", "", "", 0L);
	}

	public void sendScreenView(String path) {
		if (this.tracker != null && enabled)
			this.tracker.sendView(path);
	}

	public void sendEvent(String category, String action, String label,
			Long value) {
		if (this.tracker != null && enabled)
			this.tracker.sendEvent(category, action, label, value);
	}
}
