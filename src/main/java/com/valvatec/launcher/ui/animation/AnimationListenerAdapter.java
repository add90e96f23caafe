package com.valvatec.launcher.ui.animation;

/**
 * Empty listener to override. The end and cancel callbacks come in several forms; each one with
 * an argument falls through to the next simpler one, so whichever form a subclass overrides is
 * called.
 */
public class AnimationListenerAdapter implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Animator extends BaseAnimator, so this cast always succeeds. It picks the one-argument
        // form, which in turn falls through to the no-argument form.
        onAnimationEnd((BaseAnimator) animator);
    }

    public void onAnimationEnd(BaseAnimator animator) {
        onAnimationEnd();
    }

    public void onAnimationEnd() {
    }

    /**
     * This form is not in AnimatorListener. Animator's cancel callback calls it directly whenever
     * the listener is an adapter.
     */
    public void onAnimationCancel(Animator animator) {
        onAnimationCancel();
    }

    @Override
    public void onAnimationCancel() {
    }

    @Override
    public void onAnimationRepeat() {
    }
}
