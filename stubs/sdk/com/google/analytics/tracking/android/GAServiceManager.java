// Stand-in for Google Analytics' GAServiceManager (com.google.analytics.tracking.android).
// Hits go out as they are made, so the dispatch period is only kept.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();
	private int dispatchPeriodSeconds = 1800;

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void setDispatchPeriod(int seconds) {
		dispatchPeriodSeconds = seconds;
	}
}
