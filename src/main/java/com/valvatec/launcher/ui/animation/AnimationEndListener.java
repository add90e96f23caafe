/*
 * Subclasses implement only onAnimationEnd, because the start and repeat callbacks are left empty.
 */
package com.valvatec.launcher.ui.animation;

import android.view.animation.Animation;

/**
 * View-animation listener that only needs the end callback.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * It is redeclared abstract so that each subclass must supply it.
     */
    @Override
    public abstract void onAnimationEnd(Animation animation);
}
