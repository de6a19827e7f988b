package com.mivorio.dev218177.app208037;

import android.view.LayoutInflater;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * The ad layout: the AdMob banner R.id.adView, and the house ad R.id.mivorio_ad that stays hidden
 * until MobclixAdListener swaps it in. A failed banner hides the whole layout.
 */
final class AdHelper {
	private AdHelper() {
	}

	static int getAdLayout() {
		return R.layout.ad_banner;
	}

	static AdRequest createAdRequest() {
		return new AdRequest();
	}

	/**
	 * Inflates the ad layout and starts loading its banner.
	 */
	static View createAdView(LayoutInflater inflater) {
		View adLayout = inflater.inflate(getAdLayout(), null);
		AdView adView = (AdView) adLayout.findViewById(R.id.adView);
		adView.setAdListener(new AdMobBannerListener(adLayout, adLayout.getId()));
		adView.loadAd(createAdRequest());
		return adLayout;
	}
}
