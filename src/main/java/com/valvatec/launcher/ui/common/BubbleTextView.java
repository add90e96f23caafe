/*
 * Draws its background drawable itself instead of letting View do it, and can fade the default
 * folder icon in on top of that background. init moves the background out of the View, and draw
 * paints it with the scroll offset undone before the superclass draws text, badge and the rest.
 * setFrame marks when the background's bounds must be recomputed. startHighlight and stopHighlight
 * switch the fade overlay, which keeps requesting frames until it is fully opaque.
 */
package com.valvatec.launcher.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.pribevia.privacy.R;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.icon.IconRenderer;

/**
 * TextView that draws its background drawable itself and can fade in a
 * highlight drawable over it.
 */
public class BubbleTextView extends ActionTextView {
    private Drawable backgroundDrawable;
    private Paint paint;
    /**
     * Set by setFrame on any change of position or size, so draw resizes the background once
     * rather than on every frame.
     */
    private boolean boundsChanged;
    private boolean animating = false;
    private long animStartTime = 0L;
    /** False for folder icons. */
    public boolean isAppIcon = true;
    
    public BubbleTextView(Context context) {
        super(context);
        init();
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setFocusable(true);
        
        backgroundDrawable = getBackground();
        // Cleared so View's own drawing does not paint it too; draw paints the kept reference
        // instead.
        setBackgroundDrawable(null);
       
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getContext().getResources().getColor(R.color.bubble_dark_background));
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Compared before super.setFrame stores the new edges.
        if (mLeft != left || mRight != right || mTop != top || mBottom != bottom) {
            boundsChanged = true;
        }
        return super.setFrame(left, top, right, bottom);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // The background is no longer the View's own, so it has to be accepted here for its
        // invalidations and scheduling to reach this view.
        return who == backgroundDrawable || super.verifyDrawable(who);
    }
    
    
    @Override
    public void draw(Canvas canvas) {
        final Drawable background = backgroundDrawable;
        boolean result = background != null && getVisibility() == VISIBLE;
        if (LauncherApplication.isIceCreamSandwichOrLater()) {
            result &= getAlpha() > 0;
        }
        if (result) {
            final int scrollX = mScrollX;
            final int scrollY = mScrollY;
            if (boundsChanged) {
                final int right = mRight - mLeft;
                final int bottom = mBottom - mTop;
                background.setBounds(0, 0, right, bottom);
                boundsChanged = false;
            }

            // Without scroll it is drawn directly; otherwise the canvas is shifted by the scroll
            // so the background stays fixed to the view's frame.
            if ((scrollX | scrollY) == 0) {
                background.draw(canvas);
            } else {
                canvas.translate(scrollX, scrollY);
                background.draw(canvas);
                canvas.translate(-scrollX, -scrollY);
            }
        }
        if (animating) {
            final int scrollX = mScrollX;
            final int scrollY = mScrollY;
            long   animTime = System.currentTimeMillis() - animStartTime;
            // Fetched on every frame and stretched over the whole view.
            final Drawable background2 = IconRenderer.getDefaultFolderIcon(getContext());
            background2.setBounds(0, 0, mRight - mLeft, mBottom - mTop);
            // fade in over 600 ms
            animTime = (animTime * 255)/600;
            if (animTime>255) animTime = 255;
            background2.setAlpha((int)animTime);
            if ((scrollX | scrollY) == 0) {
                background2.draw(canvas);
            } else {
                canvas.translate(scrollX, scrollY);
                background2.draw(canvas);
                canvas.translate(-scrollX, -scrollY);
            }
            if(animTime<255){
                // Requests another frame until full opacity; after that the overlay stays fully
                // drawn until stopHighlight.
                postInvalidate();
            }
        }
        // Drawn last, so the text and the badge from ActionTextView appear above both backgrounds.
        super.draw(canvas);
    }
    
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The drawable can invalidate this view only while it is attached; the callback is removed
        // again on detach.
        if (backgroundDrawable != null) backgroundDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (backgroundDrawable != null) backgroundDrawable.setCallback(null);
    }

    public void startHighlight() {
        animating = true;
        animStartTime = System.currentTimeMillis();
        invalidate();
    }

    public void stopHighlight() {
        animating = false;
        invalidate();
    }   
    
    @Override
    protected void drawableStateChanged() {
        // Forwards the state that View no longer passes on, then super runs ActionTextView's
        // press-bitmap logic.
        final Drawable d = backgroundDrawable;
        if (d != null && d.isStateful()) {
            d.setState(getDrawableState());
        }
        super.drawableStateChanged();
    }
}
