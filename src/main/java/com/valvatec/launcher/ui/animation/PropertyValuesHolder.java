/*
 * Wraps a platform PropertyValuesHolder so callers work with launcher types only. The
 * package-private holder field lets PropertyAnimator unwrap it.
 */
package com.valvatec.launcher.ui.animation;

/**
 * A property name with the values it animates through (android.animation.PropertyValuesHolder).
 */
public final class PropertyValuesHolder {
    final android.animation.PropertyValuesHolder holder;

    private PropertyValuesHolder(android.animation.PropertyValuesHolder holder) {
        this.holder = holder;
    }

    public static PropertyValuesHolder ofFloat(String propertyName, float... values) {
        return new PropertyValuesHolder(android.animation.PropertyValuesHolder.ofFloat(propertyName, values));
    }

    /**
     * The int values are interpolated as ints and passed to an int setter.
     */
    public static PropertyValuesHolder ofInt(String propertyName, int... values) {
        return new PropertyValuesHolder(android.animation.PropertyValuesHolder.ofInt(propertyName, values));
    }
}
