// Stand-in for AdMob's AdView (com.google.ads): a plain banner view. loadAd answers on the main thread as
// the ad server would: an ad is received, or, when AdView.serverError is set, it fails with that ErrorCode.
// A tap on a received banner is reported to the listener. It measures itself as a 50 dp banner.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {
	/** The ad server's answer to every request: null for an ad, or the error it fails with. */
	public static AdRequest.ErrorCode serverError;

	private AdListener listener;
	private boolean received;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		final AdRequest.ErrorCode error = serverError;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				received = error == null;
				if (received) {
					setBackgroundColor(Color.DKGRAY);
					setClickable(true);
				}
				if (listener != null) {
					if (received)
						listener.onReceiveAd(AdView.this);
					else
						listener.onFailedToReceiveAd(AdView.this, error);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	public boolean performClick() {
		if (received && listener != null)
			listener.onPresentScreen(this);
		return super.performClick();
	}
}
