/*
 * Connects the platform animator's listener to the launcher's AnimatorListener. Each addListener
 * call registers one platform listener that forwards every callback. Where the interface takes an
 * animator, the listener receives this wrapper rather than the platform object.
 */
package com.valvatec.launcher.ui.animation;

/**
 * Animator with the launcher's listener callbacks. Every platform callback is handed on: start,
 * end and repeat to the AnimatorListener; cancel to onAnimationCancel(Animator) of an
 * AnimationListenerAdapter, else to onAnimationCancel().
 */
public abstract class Animator extends BaseAnimator {

    public interface AnimatorListener {
        void onAnimationStart(Animator animator);

        void onAnimationEnd(Animator animator);

        void onAnimationCancel();

        void onAnimationRepeat();
    }

    protected Animator(android.animation.Animator animator) {
        super(animator);
    }

    /**
     * Each call adds a separate platform listener, so adding the same listener twice delivers
     * every callback twice.
     */
    public void addListener(final AnimatorListener listener) {
        animator.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator a) {
                listener.onAnimationStart(Animator.this);
            }

            @Override
            public void onAnimationEnd(android.animation.Animator a) {
                // Passing Animator.this, which is always a BaseAnimator, keeps the adapter's cast
                // to BaseAnimator in onAnimationEnd valid.
                listener.onAnimationEnd(Animator.this);
            }

            @Override
            public void onAnimationCancel(android.animation.Animator a) {
                // The interface's cancel callback takes no argument, so only an
                // AnimationListenerAdapter can receive the wrapper on cancel.
                if (listener instanceof AnimationListenerAdapter) {
                    ((AnimationListenerAdapter) listener).onAnimationCancel(Animator.this);
                } else {
                    listener.onAnimationCancel();
                }
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator a) {
                listener.onAnimationRepeat();
            }
        });
    }
}
