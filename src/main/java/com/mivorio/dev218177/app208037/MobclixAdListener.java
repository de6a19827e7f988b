/*
 * Ad view listener whose only active reaction is to a failed load. Successful loads, ad clicks and
 * custom touch-throughs are ignored, open-allocation loads return false, and it supplies no
 * keywords or query. It also serves as the tap handler for the fallback view: it opens a fixed web
 * address and shows a short toast when no activity can handle the link.
 */
package com.mivorio.dev218177.app208037;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;

import java.lang.ref.WeakReference;

/**
 * Holds the view weakly. On onFailedLoad it hides the ad container and shows the mivorio_ad view,
 * whose taps open the site through onClick.
 */
public final class MobclixAdListener implements View.OnClickListener, MobclixAdViewListener {
	final int houseAdId;
	/**
	 * Both ids are fixed resource ids rather than constructor arguments; if either view is missing
	 * under the held view, that step is skipped.
	 */
	final int bannerId;
	final WeakReference<View> viewRef;
	
	public MobclixAdListener(View view) {
		this.viewRef = new WeakReference<View>(view);
		this.houseAdId = R.id.mivorio_ad;
		this.bannerId = R.id.adView;	
	}
	
	@Override
	public void onSuccessfulLoad(MobclixAdView mobclixAdView) {
	}

	@Override
	public void onAdClick(MobclixAdView mobclixAdView) {
	}

	/**
	 * Swaps the container for the mivorio_ad view. It also makes this listener handle its taps.
	 */
	@Override
	public void onFailedLoad(MobclixAdView mobclixAdView, int errorCode) {
		// If the view has been collected, nothing changes; a repeated failure only applies the
		// same visibility and listener again.
		if(this.viewRef != null) {
			final View view = this.viewRef.get();
			if(view != null) {
				final View bannerView;
				final View houseAdView;
				bannerView = view.findViewById(this.bannerId);
				if(bannerView != null) {
					bannerView.setVisibility(View.GONE);
				}
				houseAdView = view.findViewById(this.houseAdId);
				if(houseAdView != null) {
					houseAdView.setVisibility(View.VISIBLE);
					houseAdView.setOnClickListener(this);
				}
			}
		}
	}

	@Override
	public void onCustomAdTouchThrough(MobclixAdView mobclixAdView, String data) {
	}

	@Override
	public boolean onOpenAllocationLoad(MobclixAdView mobclixAdView, int openAllocationCode) {
		return false;
	}

	@Override
	public String keywords() {
		return null;
	}

	@Override
	public String query() {
		return null;
	}
	
	@Override
	public void onClick(View v) {
		// The context comes from the tapped view. A missing handler for the link is caught and
		// shown as a toast instead of propagating.
		final Context context = v.getContext();
		if (context != null) {
			try {
				IntentUtils.openUrl(context, "http://www.mivorio.com");
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, "Error loading URL", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
