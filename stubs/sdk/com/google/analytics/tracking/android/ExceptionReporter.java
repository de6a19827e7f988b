// Stand-in for Google Analytics' ExceptionReporter (com.google.analytics.tracking.android): sends an
// uncaught exception as a fatal exception hit, then hands it to the handler it wraps.
package com.google.analytics.tracking.android;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler original;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager, Thread.UncaughtExceptionHandler original) {
		this.tracker = tracker;
		this.original = original;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		tracker.sendException(throwable.getClass().getName() + " (" + thread.getName() + ")", true);
		if (original != null)
			original.uncaughtException(thread, throwable);
	}
}
