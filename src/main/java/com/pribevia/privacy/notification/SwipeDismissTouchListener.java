/*
 * Swipe-to-dismiss logic that its owner feeds MotionEvents. onTouch watches for a drag past the
 * touch slop and reports the start of a swipe. After that, onSwipeTouch moves the swipe view with
 * the pointer and fades it. On release, it animates the view off-screen or back to zero. The
 * Callback supplies hit testing, the view to move and whether it may be dismissed.
 */
package com.pribevia.privacy.notification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class SwipeDismissTouchListener {
	
	public static interface Callback {
		boolean canDismiss(View view);
		void onDismiss(View view);
		void onSwipeStart();
		View findViewAt(MotionEvent e);
		View getSwipeView(View v);
	}
	
	private boolean swiping;
	private View downView;
	/**
	 * Fling limits in density-independent units; onSwipeTouch multiplies them by density to get
	 * pixels per second.
	 */
	private float minFlingVelocity = 100;
	private Callback callback;
	private float density;
	private float slop;
	private int defaultDuration = 200;
	private int maxDuration = 400;
	private int maxVelocity = 2000;
	// 0 swipes horizontally, anything else vertically
	private int direction;
	private float downPosition;
	private static LinearInterpolator interpolator = new LinearInterpolator();
	private View swipeView;
	private VelocityTracker velocityTracker;
	private boolean fadeEnabled;
	/**
	 * Shared by all instances: the fraction of the size the view may move before fading starts.
	 */
	public static float dismissFraction = 0f;
	
	public SwipeDismissTouchListener(
			Callback callback, 
			float density, float slop) {
		this.callback = callback;
		this.direction = 0;
		this.velocityTracker = VelocityTracker.obtain();
		this.density = density;
		this.slop = slop;
		
	}

	public final void setDensity(float density) {
		this.density = density;
	}

	public final void setSlop(float slop) {
		this.slop = slop;
	}
	
	private float getPointerPosition(MotionEvent event) {
		if(direction == 0) {
			return event.getX();
		} else {
			return event.getY();
		}
	}

	private float getTranslation(View view) {
		if(direction == 0) {
			return view.getTranslationX();
		} else {
			return view.getTranslationY();
		}
	}
	
	private ObjectAnimator createTranslationAnimator(View view, float to) {
		return ObjectAnimator.ofFloat(
				view, 
				(direction == 0)? "translationX": "translationY", 
						to);
	}
	
	private float getSize(View view) {
		if(direction == 0) {
			return view.getMeasuredWidth();
		} else {
			return view.getMeasuredHeight();
		}
	}

	/**
	 * Fades linearly to the 0.03 floor over half the view's size past the dismiss fraction.
	 * Example: size 400, fraction 0, translation 100 gives 1 - 100/200 = 0.5; translation -100
	 * gives 1 + (-100)/200 = 0.5.
	 */
	final float computeAlpha(final View view) {
		
		final float size = getSize(view);
		final float killSize = 0.50f * size;
		final float currentPosition = getTranslation(view);

		float alpha = 1f;
		if(currentPosition >= dismissFraction * size) {
			alpha = 1f - (currentPosition - size * dismissFraction) / killSize;
		}
		else if(currentPosition < (1f-dismissFraction) * size) {
			alpha = 1f + (size * dismissFraction + currentPosition) / killSize;
		}
		return Math.max(0.03f, alpha);
	}
	
    public static void invalidateParents(final View baseView) {
        invalidateParentsRect(baseView, new RectF(baseView.getLeft(), baseView.getTop(),
        		baseView.getRight(), baseView.getBottom()));
    }

	/**
	 * Walks up the view tree, mapping the rect through each parent's matrix and invalidating it.
	 * It stops at the first parent that is not a View.
	 */
	private static void invalidateParentsRect(final View baseView, RectF rect) {
		View view = baseView;
		while(((view.getParent() != null) && (view.getParent() instanceof View))) {
			final View parent = (View) view.getParent();
			parent.getMatrix().mapRect(rect);
			parent.invalidate((int)Math.floor(rect.left), (int)Math.floor(rect.top), 
					(int)Math.ceil(rect.right), (int)Math.ceil(rect.bottom));
			view = parent;
		}
	}
	
	public final boolean onTouch(MotionEvent event) {

		switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN: {
				// A new gesture resets the swipe and velocity state; if the callback finds no
				// view, the rest of the gesture is ignored.
				swiping = false;
				downView = callback.findViewAt(event);
				velocityTracker.clear();
				
				if(downView != null) {
					swipeView = callback.getSwipeView(downView);
					fadeEnabled = callback.canDismiss(downView);
					velocityTracker.addMovement(event);
					downPosition = getPointerPosition(event);
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
			}
			case MotionEvent.ACTION_CANCEL: {
				swiping = false;
				downView = null;
				swipeView = null;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if(downView != null) {
					
					// Swipe has started: start to drag content and disable super view dragging
					velocityTracker.addMovement(event);
					float positionDiff = getPointerPosition(event) - downPosition;
					if(Math.abs(positionDiff) > slop) {
						callback.onSwipeStart();
						swiping = true;
						// Rebases the start so the view's translation continues without a jump.
						// Example: down at x 100, then a move to 130 with slop 20, starts the
						// swipe with downPosition 130, so a later move to 150 translates the view
						// by 20.
						downPosition = getPointerPosition(event) - getTranslation(swipeView);
					}
				}
			}
			default: 
				break;
		}
		return swiping;
	} 

	public final void animateDismiss(final View dismissView, float velocity) {

		final View target = callback.getSwipeView(dismissView);
		final boolean fade = callback.canDismiss(dismissView); 
		
		// check if view has been swiped away (left or right)
	    float endTranslation = ((velocity < 0) || (velocity == 0 && getTranslation(target) < 0)
	    		|| (velocity == 0f && getTranslation(target) == 0f 
	    				&& direction == 1))? -getSize(target): getSize(target);

	    // The view leaves toward the fling direction or the side it is already on; with direction
	    // 1 and no motion, it goes negative. Duration is the remaining distance over the speed,
	    // capped at 400 ms. Example: size 400, translation 100, velocity 1500 gives 300 × 1000 /
	    // 1500 = 200 ms; zero velocity uses 200 ms.
	    final int duration = (velocity != 0)?
	    		Math.min(maxDuration, (int) Math.abs(((endTranslation - getTranslation(target)) * 1000 / Math.abs(velocity)))):
		    		defaultDuration;
	    
		// Hardware layer during the slide, dropped in onAnimationEnd together with the onDismiss
		// callback.
		target.setLayerType(View.LAYER_TYPE_HARDWARE, null); // increase speed
		
		final ObjectAnimator animator = createTranslationAnimator(target, endTranslation);
		animator.setInterpolator(interpolator);
		animator.setDuration(duration);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public final void onAnimationEnd(Animator animation) {
				callback.onDismiss(dismissView);
				target.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		}); 
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if(fade) { 
					target.setAlpha(computeAlpha(target));
				}
				invalidateParents(target);
			}
		});
		animator.start();
	}

	public final boolean onSwipeTouch(MotionEvent event) {

		if (swiping) {
		
			velocityTracker.addMovement(event);
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP: {
				}
				case MotionEvent.ACTION_CANCEL: {
					if(downView != null) {
						
						// calculate if view should be dismissed
						final float maxFlingVelocity = maxVelocity * density;
						// Velocity in pixels per second, capped at maxVelocity × density.
						velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
						final float minFlingVelocity = this.minFlingVelocity * density;
						// velocityX is the speed along the swipe axis and velocityY the speed
						// across it, whichever direction is set.
						float velocityX = (direction == 0)?
			                    velocityTracker.getXVelocity(): velocityTracker.getYVelocity();
						float velocityY = (direction == 0)?
			                    velocityTracker.getYVelocity(): velocityTracker.getXVelocity();
						boolean swiped = false;
						// Releasing beyond 40% of the view's size counts as swiped, e.g. more than
						// 160 px on a 400 px view.
						if(Math.abs(getTranslation(swipeView)) > 0.4 * getSize(swipeView)) {
							swiped = true;
						}
						boolean flung = false;
						if(Math.abs(velocityX) > minFlingVelocity) {
							if(Math.abs(velocityX) > Math.abs(velocityY)){
								// A fling counts only when it is fast enough, mostly along the
								// swipe axis and heading the same way the view already moved.
								if((velocityX > 0) == (getTranslation(swipeView) > 0)) {
									flung = true;
								}
							}
						}
						boolean dismiss = false;
						if(callback.canDismiss(downView)) {
							if(flung || swiped) {
								dismiss = true;
							}
						}

		                // is view swiped out of screen?
		                if(dismiss) {
		                	// A swipe without a fling passes 0, so animateDismiss picks the side
		                	// from the current translation and uses the default duration.
		                	animateDismiss(downView, flung? velocityX: 0);
		                } else {
		                	// put it back
		                	final View target = callback.getSwipeView(downView);
		            		final boolean fade = callback.canDismiss(target); 
		            		// Snaps back to zero over 150 ms, refreshing alpha and invalidating
		            		// parents each frame.
		            		final ObjectAnimator animator = createTranslationAnimator(target, 0);
		            		animator.setDuration(150);
		            		animator.addUpdateListener(new SwipeUpdateListener(this, fade, target));
		            		animator.start();
		                }
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
				}
				case MotionEvent.ACTION_OUTSIDE: {
					if(downView != null) {
						float deltaX = getPointerPosition(event) - downPosition;
						float deltaXVisible = deltaX;
						// Views that cannot be dismissed only move with resistance: 0.15 × size ×
						// sin(delta/size × π/2), capped at ±0.15 × size. Example: size 400, delta
						// 200 gives 60 × sin(π/4) ≈ 42 px.
						if(!callback.canDismiss(downView)) {

			                final float viewSize = getSize(swipeView);
							final float NONDISMISSABLE_ACCELERATOR = 0.15f;
							deltaXVisible = NONDISMISSABLE_ACCELERATOR * viewSize;			// -> minimumTranslate
							if(Math.abs(deltaX) >= viewSize) {
								deltaXVisible = deltaX > 0? deltaXVisible: -deltaXVisible;
							} else {
								deltaXVisible *= (float) Math.sin((deltaX / viewSize) * (Math.PI / 2));
							}
						}
						if(direction == 0) {
							swipeView.setTranslationX(deltaXVisible);
						} else {
							swipeView.setTranslationY(deltaXVisible);
						}
						
						// make it disappear within a short distance
						if(fadeEnabled) {
							swipeView.setAlpha(computeAlpha(swipeView));
						}
						invalidateParents(downView);
					}
					break;
				}
			}
			return true;
		}
		return swiping;
	} 

}
