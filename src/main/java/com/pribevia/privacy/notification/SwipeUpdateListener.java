/*
 * Per-frame listener for the snap-back animation in SwipeDismissTouchListener. It refreshes the
 * view's alpha through the owner's computeAlpha when fading, and invalidates the view's ancestors.
 */
package com.pribevia.privacy.notification;

import android.animation.ValueAnimator;
import android.view.View;

final class SwipeUpdateListener implements ValueAnimator.AnimatorUpdateListener {

	final SwipeDismissTouchListener owner;
	final boolean fade;
	final View view;

	SwipeUpdateListener(SwipeDismissTouchListener listener, boolean fade, View view) {
		this.owner = listener;
		this.fade = fade;
		this.view = view;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation) {
		if(fade) {
			view.setAlpha(owner.computeAlpha(view));
		}
		SwipeDismissTouchListener.invalidateParents(view);
	}

}
