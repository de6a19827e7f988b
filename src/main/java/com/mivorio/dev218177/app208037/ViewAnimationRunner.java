/*
 * Runnable that starts an animation on a weakly held view. It does nothing if the view was
 * collected, the animation is null or the view is GONE; an INVISIBLE view is still animated.
 */
package com.mivorio.dev218177.app208037;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationRunner implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation animation;
	
	public ViewAnimationRunner(View view, Animation animation) {
		this.viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}
	
	@Override
	public void run() {
		final View view = this.viewRef.get();
		if(view != null && this.animation != null) {
			if(view.getVisibility() != View.GONE) {
				view.startAnimation(this.animation);
			}
		}
	}	
}
