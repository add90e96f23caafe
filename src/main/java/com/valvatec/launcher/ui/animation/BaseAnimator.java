/*
 * Wraps one platform animator and forwards start, cancel, the state queries and the timing setters
 * to it unchanged. Subclasses and AnimatorSet reach the wrapped object through the protected
 * field.
 */
package com.valvatec.launcher.ui.animation;

import android.view.animation.Interpolator;

/**
 * Base of the launcher's animators: a thin wrapper around an android.animation.Animator.
 */
public abstract class BaseAnimator {
    /**
     * Set once in the constructor; AnimatorSet reads it to unwrap its items.
     */
    protected final android.animation.Animator animator;

    protected BaseAnimator(android.animation.Animator animator) {
        this.animator = animator;
    }

    public void start() {
        animator.start();
    }

    public void cancel() {
        animator.cancel();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    public boolean isStarted() {
        return animator.isStarted();
    }

    /**
     * The value is in milliseconds, as the platform API takes it.
     */
    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void setStartDelay(long delay) {
        animator.setStartDelay(delay);
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }
}
