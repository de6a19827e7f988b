// Stand-in for Mobclix's MobclixAdViewListener (com.mobclix.android.sdk). The app
// makes no Mobclix view.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
	void onSuccessfulLoad(MobclixAdView view);

	/** No Mobclix ad came: the app's house ad takes the banner's place. */
	void onFailedLoad(MobclixAdView view, int errorCode);

	boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);

	void onAdClick(MobclixAdView view);

	void onCustomAdTouchThrough(MobclixAdView view, String data);

	String keywords();

	String query();
}
