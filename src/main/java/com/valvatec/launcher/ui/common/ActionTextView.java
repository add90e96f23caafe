/*
 * Turns a pressed or focused icon view into a highlight bitmap and shows a badge icon over its
 * top-right corner while badgeVisible is true. On a press or focus change, createPressBitmap draws
 * the view's area above its text into an oversized bitmap and adds a thick shadow. onOpened then
 * hands the view, or null when no bitmap exists, to the nearest DragLayer ancestor. onTouchEvent,
 * drawableStateChanged and setPinned share pressBitmap, pinned and pressStarted, so they decide
 * together when the bitmap is built, kept or dropped. DragPreparable callers clear the bitmap
 * before a drag begins.
 */
package com.valvatec.launcher.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.item.ItemInfo;
import com.valvatec.launcher.icon.IconRenderer;
import com.valvatec.launcher.ui.common.action.ActionHelper;
import com.valvatec.launcher.ui.dragdrop.DragLayer;

public class ActionTextView extends TextView implements DragPreparable{
	/**
	 * 用于给图标加入效果
	 */
	public ActionHelper actionHelper;
    /**
     * Reused for every press bitmap; createPressBitmap points it at each new bitmap in turn.
     */
    private final Canvas scratchCanvas = new Canvas();
    /**
     * Reused as the clip rectangle in createPressBitmap, so no Rect is allocated per bitmap.
     */
    private final Rect drawingRect = new Rect();

    /**
     * 是否显示效果
     */
    public boolean effectsEnabled = true;
    
    private boolean badgeVisible;
    private com.valvatec.launcher.ui.common.action.ActionStyle actionStyle;
    /**
     * While true, losing the pressed state does not recycle the bitmap in drawableStateChanged.
     */
    private boolean pinned;
    /**
     * Set when DOWN already finds the view pressed and onOpened has run, so drawableStateChanged
     * does not announce the same press again.
     */
    private boolean pressStarted;
    private int pressedColor;
    private int focusedColor;
    private int pressedShadowColor;
    private int focusedShadowColor;
    /**
     * Null whenever there is nothing to highlight; onOpened then passes null to the DragLayer.
     */
    private Bitmap pressBitmap;
	private boolean highlighted = false;
	private float alphaValue = 1.0f;

    public ActionTextView(Context context) {
        super(context);
        initStyle(0);
    }

    public ActionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 of the ActionView styleable holds the style number; an absent attribute gives 0.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ActionView, 0, 0);
        initStyle(ta.getInt(0, 0));
    }

    public ActionTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ActionView, defStyle, 0);
        initStyle(ta.getInt(0, 0));
    }

    /**
     * Style 1 selects AlternateActionStyle and any other value selects DefaultActionStyle. Press
     * and focus colours and both shadow colours all come from pressed_view_color.
     */
    private void initStyle(int style) {
        if (style == 1) {
            actionStyle = new com.valvatec.launcher.ui.common.action.AlternateActionStyle();
        } else if (style == 2) {
            actionStyle = new com.valvatec.launcher.ui.common.action.DefaultActionStyle();
        } else {
            actionStyle = new com.valvatec.launcher.ui.common.action.DefaultActionStyle();
        }

        actionHelper = new ActionHelper(mContext);

        Resources r = getContext().getResources();
        pressedColor = focusedColor = r.getColor(R.color.pressed_view_color);
        pressedShadowColor = focusedShadowColor = pressedColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas) {
    	if (badgeVisible || highlighted) {
    		super.draw(canvas);
			
		} else {
			super.draw(canvas);
		}
		com.valvatec.launcher.ui.common.action.ActionStyle style = actionStyle;

		if (getTag() instanceof ItemInfo) {
			int pr = mScrollX + getWidth();
			ActionHelper helper = actionHelper;
			int PL = getPaddingLeft();
			int scrollY =mScrollY;
			int PTop = getPaddingTop();
		}

		// Badge
		if (badgeVisible) {
			// The badge's bottom-right corner sits 3 px beyond the icon's bottom-right, with the
			// icon taken as iconWidth square and centred. Example: width 100, iconWidth 48, badge
			// 20x20, padding top 10, no scroll gives x = 50 + 24 - 20 + 3 = 57 and y = 48 + 10 -
			// 20 + 3 = 41.
			Drawable d = IconRenderer.getHideIcon(getContext());
			int width = d.getIntrinsicWidth();
			int height = d.getIntrinsicHeight();
			int iconWidth = IconRenderer.getIconWidth();

			d.setBounds(0, 0, width, height);
			d.setAlpha(76);//ITEM_DEFAULT_ALPHA
					// 放在图标右上角
				canvas.save();
				canvas.translate(mScrollX + getWidth() / 2 + iconWidth / 2  - width + 3, mScrollY
						+ iconWidth + getPaddingTop() - height + 3);
				d.draw(canvas);
		canvas.restore();
		}
    }

    /**
     * Sets the scroll offsets used when drawing.
     */
    public final void setScroll(int scrollX, int scrollY) {
        // Writes the fields directly; no redraw is requested here.
        mScrollX = scrollX;
        mScrollY = scrollY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    		com.valvatec.launcher.ui.common.action.ActionStyle style = actionStyle;
    		// The superclass runs first so that isPressed() already reflects this event.
    		final boolean result = super.onTouchEvent(event);

    		if (effectsEnabled) {
    			switch (event.getAction()) {
    			case MotionEvent.ACTION_DOWN:
    				// Built once per press; a bitmap kept from a pinned state is reused.
    				if (pressBitmap == null) {
    					pressBitmap = createPressBitmap(scratchCanvas, pressedColor,
    							pressedShadowColor);
    				}
    				// If the view is not pressed yet, pressStarted stays false, so
    				// drawableStateChanged announces the press once isPressed turns true.
    				if (isPressed()) {
    					pressStarted = true;
    					onOpened();
    				} else {
    					pressStarted = false;
    				}
    				break;
    			case MotionEvent.ACTION_UP:
    			case MotionEvent.ACTION_CANCEL:
    				// The bitmap survives UP or CANCEL only while the view still reports pressed.
    				if (!isPressed()) {
    					recycleBitmap();
    				}
    				break;
    			}
    		}
    		return result;
    }

    protected void recycleBitmap() {
        // Only older platforms recycle the bitmap explicitly; every platform drops the reference.
        if (!LauncherApplication.isIceCreamSandwichOrLater()) {
            if (pressBitmap != null) {
                pressBitmap.recycle();
            }
        }
        pressBitmap = null;
    }

    @Override
    protected void drawableStateChanged() {
        if (effectsEnabled) {
            if (isPressed()) {
                if (!pressStarted) {
                    onOpened();
                }
            } else {
                // Records whether a bitmap existed before this state change.
                boolean needsFactory = pressBitmap == null;
                if (!pinned) {
                    recycleBitmap(); // 清除高亮
                }
                if (isFocused()) {
                    // createPressBitmap reads getLayout().getLineTop(0), so it cannot run before
                    // the text has a layout.
                    if(getLayout() == null){
                        // no layout yet to draw the bitmap from
                        recycleBitmap();
                    }else{
                        pressBitmap = createPressBitmap(scratchCanvas, focusedColor,
                                focusedShadowColor);
                    }
                    // Focus takes over the highlight, so any pin is released.
                    pinned = false;
                    onOpened();
                }
                boolean needsClear = pressBitmap != null ? false : true;
                // Example: a bitmap existed, the view is neither pinned nor focused, so it was
                // recycled; onOpened now passes null and the layer stops showing the old bitmap.
                if (!needsFactory && needsClear) {
                    onOpened();
                }
            }
        }
        super.drawableStateChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setPinned(boolean pinned) {
        this.pinned = pinned;
        if (!pinned) recycleBitmap();
        onOpened();
    }

    /**
     * Walks up the parents and stops at the first DragLayer. It passes this view when a bitmap
     * exists and null otherwise; without a DragLayer ancestor nothing happens.
     */
    protected void onOpened() {
    	ActionTextView actionTextView = this;
        
        for (ViewParent viewParent = getParent(); viewParent != null; viewParent = viewParent.getParent()) {
            if (viewParent instanceof DragLayer) {
                final DragLayer dragLayer = (DragLayer)viewParent;
                if (dragLayer != null) {
                	//如果没有要显示的图片，则不显示
                	if (pressBitmap == null) {
                		actionTextView = null;
                	} 
                    dragLayer.setPressedView(actionTextView);
                    return;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void clearPressBitmap() {
        recycleBitmap();
        onOpened(); 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Bitmap getPressBitmap() {
        return pressBitmap;
    }

    @Override
    public final void prepareForDrag() {
        clearPressBitmap();
    }

    @Override
    public final int getPressBitmapPadding() {
        // half of the extra margin around the press bitmap
        return LauncherApplication.twelveDpInPx/2;
    }

    /**
     * Creates an bitmap suitable for the press action.
     *
     * @param c
     * @param focusColor
     * @param focusShadowColor
     * @return
     */
    private Bitmap createPressBitmap(Canvas c, int focusColor, int focusShadowColor) {
        // Draws only the region above the first text line, then drawThickShadow applies both
        // colours to the whole bitmap.
        Bitmap actionBitmap;

        int bitmapWidth = getWidth() + LauncherApplication.twelveDpInPx;
        int bitmapHeight = getHeight() + LauncherApplication.twelveDpInPx;

        actionBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        c.setBitmap(actionBitmap);

        // draw text onto action cache
        {
            final Rect r = drawingRect;
            getDrawingRect(r);

            // The clip ends one pixel above the first line of text, so the label is left out of
            // the highlight.
            r.bottom = getExtendedPaddingTop() -1 + getLayout().getLineTop(0);
            int paddingLeft = 0;

            final int count = c.save();
            // Shifts by half the margin to centre the view in the bitmap, minus the scroll so the
            // scrolled content lands at the origin.
            c.translate(paddingLeft - getScrollX() + LauncherApplication.twelveDpInPx / 2,
                    LauncherApplication.twelveDpInPx / 2 + -getScrollY());
            c.clipRect(r, Region.Op.REPLACE);
            draw(c);
            c.restoreToCount(count);

            com.valvatec.launcher.icon.BitmapRenderer.getInstance().drawThickShadow(actionBitmap, c, focusShadowColor,focusColor );   
            
            // Detaches the scratch canvas from the bitmap; this is only done on Ice Cream Sandwich
            // or later.
            if (LauncherApplication.isIceCreamSandwichOrLater()) c.setBitmap(null);
        }

        return actionBitmap;
    }
}
