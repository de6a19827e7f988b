// Stand-in for Mobclix's MobclixAdViewListener (com.mobclix.android.sdk), obfuscated names as the app
// implements them. The app makes no Mobclix view, so only the interface is needed.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
	void a();

	/** No Mobclix ad came: the app's house ad takes the banner's place. */
	void b();

	boolean c();

	void d();

	void e();

	String f();

	String g();
}
