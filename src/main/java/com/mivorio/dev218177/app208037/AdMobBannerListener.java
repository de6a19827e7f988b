/*
 * Reports banner ad events as analytics events: each received, failed or presented ad becomes one
 * tracked event. A failed load also hides the ad container found under the weakly held view. As a
 * click listener it opens a fixed web address, and shows a short toast when no activity can handle
 * the link.
 */
package com.mivorio.dev218177.app208037;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

import java.lang.ref.WeakReference;

public final class AdMobBannerListener implements View.OnClickListener, AdListener {
	final int houseAdId;
	final int adContainerId;
	/**
	 * Held weakly so a listener kept by the ad library does not keep the layout alive; a cleared
	 * reference only skips the hiding step.
	 */
	final WeakReference<View> viewRef;
	
	public AdMobBannerListener(View view, int adContainerId) {
		this.viewRef = new WeakReference<View>(view);
		this.houseAdId = R.id.mivorio_ad;
		this.adContainerId = adContainerId;
	}
	
	@Override
	public void onReceiveAd(Ad ad) {
		AnalyticsHelper.trackAdReceived();
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		if(this.viewRef != null) {
			final View view = this.viewRef.get();
			
			if(view != null) {
				final View adContainerView;
				// The container is looked up under the held view by the id given to the
				// constructor; if the view or container is gone, only the failure is tracked.
				adContainerView = view.findViewById(this.adContainerId);
				if(adContainerView != null) {
					adContainerView.setVisibility(View.GONE);
				}
			}
		}
		AnalyticsHelper.trackAdFailed();
	}

	@Override
	public void onPresentScreen(Ad ad) {
		AnalyticsHelper.trackAdClicked();
	}
	
	@Override
	public void onClick(View v) {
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

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

}
