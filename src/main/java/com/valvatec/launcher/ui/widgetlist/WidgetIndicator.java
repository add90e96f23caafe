/*
 * Scroll thumb for the widget list. setScroll sizes and places the thumb rectangle, and onLayout
 * puts the indicator image exactly there instead of doing FrameLayout's normal layout. flash shows
 * the thumb at full alpha and queues a fade-out 500 ms later, restarting that delay on each call.
 * show and hide both cancel any running fade first, so no two alpha animations overlap. Animations
 * run only on Honeycomb or later; before that, flash and hide do nothing and show only makes the
 * image visible.
 */
package com.valvatec.launcher.ui.widgetlist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pribevia.privacy.R;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.ui.animation.Animator;
import com.valvatec.launcher.ui.animation.PropertyAnimator;

public class WidgetIndicator extends FrameLayout
{
    private View indicatorImage;
    private Rect thumbBounds = new Rect();
    /**
     * Last alpha animation started; kept so the next show or hide can cancel it.
     */
    private Object animator;
    
    public WidgetIndicator(Context context)
    {
        super(context);
    }

    public WidgetIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WidgetIndicator(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        indicatorImage = findViewById(R.id.image_indicator);
    }

    public final void setScroll(float scroll, int total)
    {
        // With one page or none there is nothing to scroll, so the thumb collapses to an empty
        // rectangle.
        if (total <= 1)
        {
            thumbBounds.set(0, 0, 0, 0);
        }
        else
        {
            int viewWidth = getMeasuredWidth();
            // The thumb width is the view width divided by the page count, at least 10 px, and
            // scroll is a 0 to 1 fraction of the free track. For example, a width of 300 and 4
            // pages give a 75 px thumb, and a scroll of 0.5 places it from 112 to 187.
            int thumbWidth = Math.max(getMeasuredWidth() / total, 10);
            int left = (int) (scroll * (viewWidth - thumbWidth));
            int right = left + thumbWidth;
            thumbBounds.set(left, 0, right, getMeasuredHeight());
        }
        // The layout pass this requests runs onLayout, which applies the new bounds.
        indicatorImage.requestLayout();
    }
    
    public final void flash()
    {
        if (LauncherApplication.isHoneycombOrLater())
        {
            removeCallbacks(hideRunnable);
            show(true);
            // The pending hide was removed above, so repeated flashes keep the thumb shown until
            // 500 ms after the last one.
            postDelayed(hideRunnable, 500L);
        }
    }

    public final void show(boolean immediately)
    {
        indicatorImage.setVisibility(VISIBLE);
        cancelAnimation();
        if (LauncherApplication.isHoneycombOrLater())
        {
            if (immediately)
            {
                indicatorImage.setAlpha(1.0F);
            }
            else
            {
                // Fades to full alpha over 150 ms.
                animator = PropertyAnimator.ofFloat(indicatorImage, "alpha", new float[] { 1.0F });
                PropertyAnimator animation = (PropertyAnimator) animator;
                animation.setDuration(150L);
                animation.start();
            }
        }
    }
    
    private void cancelAnimation()
    {
        if (animator != null && LauncherApplication.isHoneycombOrLater())
        {
            ((PropertyAnimator) animator).cancel();
        }
    }

    public final void hide()
    {
        cancelAnimation();
        if (LauncherApplication.isHoneycombOrLater())
        {
            animator = PropertyAnimator.ofFloat(indicatorImage, "alpha", new float[] { 0.0F });
            PropertyAnimator animation = (PropertyAnimator) animator;
            animation.setDuration(500L);
            animation.addListener(new Animator.AnimatorListener()
            {
                // Set when the fade is cancelled, for example by show, so its end callback does
                // not hide an image that show has just made visible.
                private boolean cancelled = false;

                @Override
                public final void onAnimationCancel()
                {
                    cancelled = true;
                }

                @Override
                public final void onAnimationEnd(Animator animator)
                {
                    if (!cancelled)
                    {
                        indicatorImage.setVisibility(INVISIBLE);
                    }
                }

                @Override
                public final void onAnimationStart(Animator animator)
                {
                }

                @Override
                public final void onAnimationRepeat()
                {
                }
            });
            animation.start();
        }
    }

    Runnable hideRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            hide();
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Only the indicator image is placed, at thumbBounds; no other child is laid out here.
        indicatorImage.layout(thumbBounds.left, thumbBounds.top, thumbBounds.right, thumbBounds.bottom);
    }

}
