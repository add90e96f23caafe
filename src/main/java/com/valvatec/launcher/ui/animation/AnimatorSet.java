/*
 * Groups wrapped animators into one platform AnimatorSet, so they are started, cancelled and timed
 * as one animation.
 */
package com.valvatec.launcher.ui.animation;

/**
 * Plays several animators together (android.animation.AnimatorSet).
 */
public final class AnimatorSet extends Animator {
    private final android.animation.AnimatorSet set;

    public AnimatorSet() {
        this(new android.animation.AnimatorSet());
    }

    private AnimatorSet(android.animation.AnimatorSet set) {
        super(set);
        // Holds the same object as the base animator field, typed as AnimatorSet so playTogether
        // can reach it.
        this.set = set;
    }

    public void playTogether(BaseAnimator... items) {
        android.animation.Animator[] animators = new android.animation.Animator[items.length];
        for (int i = 0; i < items.length; i++) {
            // A null item throws NullPointerException here, before the set is changed.
            animators[i] = items[i].animator;
        }
        set.playTogether(animators);
    }
}
