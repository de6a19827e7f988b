// Stand-in for AdMob's AdListener (com.google.ads), obfuscated names as the app calls them.
package com.google.ads;

public interface AdListener {
	/** An ad was received. */
	void a();

	/** No ad was received. */
	void a(AdRequest.ErrorCode errorCode);

	/** The banner was tapped. */
	void b();

	void c();

	void d();
}
