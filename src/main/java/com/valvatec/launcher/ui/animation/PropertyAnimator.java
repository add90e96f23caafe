/*
 * Builds ObjectAnimators that drive named properties of a target through its setters and returns
 * them wrapped. The constructor is private, so the static factories are the only way to create
 * one.
 */
package com.valvatec.launcher.ui.animation;

import android.animation.ObjectAnimator;

/**
 * Animates properties of a target object through its setters (android.animation.ObjectAnimator).
 */
public class PropertyAnimator extends FloatAnimator {

    private PropertyAnimator(ObjectAnimator animator) {
        super(animator);
    }

    public static PropertyAnimator ofPropertyValuesHolder(Object target, PropertyValuesHolder... values) {
        android.animation.PropertyValuesHolder[] holders = new android.animation.PropertyValuesHolder[values.length];
        for (int i = 0; i < values.length; i++) {
            // Unwraps each launcher holder through its package-private field, keeping the given
            // order.
            holders[i] = values[i].holder;
        }
        return new PropertyAnimator(ObjectAnimator.ofPropertyValuesHolder(target, holders));
    }

    /** Same as ofPropertyValuesHolder. */
    public static PropertyAnimator ofPropertyValues(Object target, PropertyValuesHolder... values) {
        return ofPropertyValuesHolder(target, values);
    }

    public static PropertyAnimator ofFloat(Object target, String propertyName, float... values) {
        // The property name resolves to a setter on the target; for example "alpha" resolves to
        // setAlpha(float).
        return new PropertyAnimator(ObjectAnimator.ofFloat(target, propertyName, values));
    }
}
