package com.mivorio.dev218177.app208037;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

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
	 * The ad layout for a list's header or footer, its banner loading. It comes in a holder, because a
	 * list row keeps its height when hidden: the holder of a hidden ad layout takes no space.
	 */
	static View createAdView(LayoutInflater inflater) {
		FrameLayout holder = new FrameLayout(inflater.getContext());
		inflater.inflate(getAdLayout(), holder);
		AdView adView = (AdView) holder.findViewById(R.id.adView);
		adView.setAdListener(new AdMobBannerListener(holder, R.id.ad_layout));
		adView.loadAd(createAdRequest());
		return holder;
	}
}
