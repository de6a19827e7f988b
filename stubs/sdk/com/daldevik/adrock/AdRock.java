// Stand-in for AdRock's core (com.daldevik.adrock.AdRock, the ad service's entry point): only the
// members the AdRock UI calls, answering with this app's name and a plain framework icon.
package com.daldevik.adrock;

public class AdRock {
	private static AdRock instance;

	public static synchronized AdRock getInstance() {
		if (instance == null) instance = new AdRock();
		return instance;
	}

	public String getAppName() {
		return "Podcast2416";
	}

	public int getIconResId() {
		return android.R.drawable.sym_def_app_icon;
	}
}
