/*
 * Wraps a ValueAnimator that interpolates float values. ofFloat creates one and sets its values in
 * a single step. Update listeners receive this wrapper and read the current value through
 * getAnimatedValue.
 */
package com.valvatec.launcher.ui.animation;

import android.animation.ValueAnimator;

/**
 * Animates between float values (android.animation.ValueAnimator).
 */
public class FloatAnimator extends Animator {

    public interface UpdateListener {
        void onAnimationUpdate(FloatAnimator animator);
    }

    /**
     * Holds the same object as the base animator field, kept with its ValueAnimator type;
     * PropertyAnimator passes an ObjectAnimator here.
     */
    protected final ValueAnimator valueAnimator;

    public FloatAnimator() {
        this(new ValueAnimator());
    }

    protected FloatAnimator(ValueAnimator animator) {
        super(animator);
        valueAnimator = animator;
    }

    public static FloatAnimator ofFloat(float... values) {
        FloatAnimator animator = new FloatAnimator();
        animator.setFloatValues(values);
        return animator;
    }

    public void setFloatValues(float... values) {
        valueAnimator.setFloatValues(values);
    }

    /**
     * For float values the boxed result is a Float and has to be cast before use.
     */
    public Object getAnimatedValue() {
        return valueAnimator.getAnimatedValue();
    }

    /**
     * Each call adds one more platform update listener, which is called on every animation frame.
     */
    public void addUpdateListener(final UpdateListener listener) {
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.onAnimationUpdate(FloatAnimator.this);
            }
        });
    }
}
