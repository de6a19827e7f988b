// Stand-in for Google Analytics v3's GAServiceManager (com.google.analytics.tracking.android), obfuscated
// names as the app calls them. Hits go out as they are made, so the dispatch period is only kept.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();
	private int dispatchPeriodSeconds = 1800;

	/** getInstance */
	public static GAServiceManager a() {
		return instance;
	}

	/** setDispatchPeriod */
	public void a(int seconds) {
		dispatchPeriodSeconds = seconds;
	}
}
