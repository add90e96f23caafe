/*
 * Shows an enlarged copy of a dragged item's bitmap as a child of the DragLayer and moves it with
 * the touch point. The constructor scales the bitmap and records where the touch landed inside the
 * item. showAt adds the view with custom-position layout params, and moveTo rewrites those same
 * params and relayouts the layer, so showAt must run first. removeDragView detaches the view on a
 * later pass of the message loop. The view also holds a drag offset, a rect and the current drop
 * target for callers.
 */
package com.valvatec.launcher.ui.dragdrop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.valvatec.launcher.application.LauncherApplication;

/**
 * View that draws a slightly enlarged bitmap of the dragged item
 * and follows the touch position inside the DragLayer.
 */
public final class DragController2 extends View {
	
	/**
	 * Stays null until setPaint or setAlpha sets it; drawBitmap with a null paint draws the bitmap
	 * fully opaque.
	 */
	private Paint paint;
	
	private DropTarget2 dropTarget;
	
	private Point touchOffset = null;
	/**
	 * Starts as the unscaled item rect (0, 0, width, height) until setBounds replaces it.
	 */
	private Rect bounds = null;
	private DragLayer dragLayer = null;
	private boolean drawn = false;
	
	private Bitmap bitmap;
	
	/**
	 * The last touch position passed to showAt or moveTo, not the view's own top-left corner.
	 */
	public int dragX;
	public int dragY;
	
	/**
	 * The touch point relative to the item's top-left. It is subtracted from each new position so
	 * the item keeps the same spot under the finger.
	 */
	private int anchorX;
	private int anchorY;
	
	/**
	 * Minus half the size growth from scaling, so the enlarged bitmap stays centred over the
	 * original item.
	 */
	private float offsetX = 0f;
	private float offsetY = 0f;
	
	private DragLayer.DragLayerParams layoutParams;
	
	public DragController2 (DragLayer dragLayer, Bitmap bmp, int touchX, int touchY, int width, int height) {
		super(dragLayer.getContext());
        
		this.dragLayer = dragLayer;
		
		getResources();
		// extra scale applied to the dragged bitmap
		float scaleDps = 0.120000005f;
		
		Matrix scale = new Matrix();
		scale.setScale(1 + scaleDps, 1 + scaleDps);
		
		// Example: width 100 gives 100 * -1 * 0.12 * 0.5 = -6, so the bitmap, about 112 wide,
		// shifts 6 left.
		offsetX = width * -1 * scaleDps * 0.5f;
		offsetY = height * -1 * scaleDps * 0.5f;
		
		// Only the top-left width by height area of bmp is copied, so bmp must be at least that
		// large or createBitmap throws.
		this.bitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, scale, true);
		this.bounds = new Rect(0, 0, width, height);
		
		this.anchorX = touchX;
        this.anchorY = touchY;
        
        // Measures before the view is attached so it already has a size; onMeasure ignores the
        // specs anyway.
        final int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(measureSpec, measureSpec);
    }
	
	public final void setDragOffset (Point touchOffset) {
        this.touchOffset = touchOffset;
    }

    public final Point getDragOffset () {
        return touchOffset;
    }

    public final void setBounds (Rect bounds) {
        this.bounds = bounds;
    }

    public final Rect getDragRect () {
        return bounds;
    }

    public final int getOffsetX () {
        return (int) offsetX;
    }

    @Override
    protected final void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }
    
    @Override
    protected final void onDraw (Canvas canvas) {
        drawn = true;
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
    }
    
    public final void setPaint (Paint paint) {
        this.paint = paint;
        invalidate();
    }

    @Override
    public final void setAlpha (float alpha) {
    	// View.setAlpha exists only on newer platform versions. The paint alpha still fades the
    	// bitmap everywhere, e.g. 0.5 gives 127.
    	if (LauncherApplication.isIceCreamSandwichOrLater()) super.setAlpha(alpha);
        if (paint == null) paint = new Paint();
        paint.setAlpha((int) (255.0f * alpha));
        invalidate();
    }
    
    public final void showAt (int x, int y) {
    	dragX = x;
    	dragY = y;
        
        dragLayer.addView(this);
        
        if (LauncherApplication.isIceCreamSandwichOrLater() && isHardwareAccelerated()) setLayerType(LAYER_TYPE_HARDWARE, null);
        DragLayer.DragLayerParams lp = new DragLayer.DragLayerParams(0, 0);
        lp.width = bitmap.getWidth();
        lp.height = bitmap.getHeight();
        
        // Example: touch at (300, 400), anchor (20, 30) and offsetX -6 give lp.x = 274.
        lp.x = (int) (x - anchorX + offsetX);
        lp.y = (int) (y - anchorY + offsetY);
        lp.customPosition = true;
        setLayoutParams(lp);
        layoutParams = lp;
    }
    
    final void moveTo (int x, int y) {
    	dragX = x;
    	dragY = y;
    	layoutParams.x = x - anchorX + (int) offsetX;
        layoutParams.y = y - anchorY + (int) offsetY;
        dragLayer.requestLayout();
    }
    
    final void removeDragView () {
        // Posting defers the removal. The parent check makes repeat calls, or a call before
        // showAt, do nothing.
        post(new Runnable() {
            public final void run () {
                if (getParent() != null) {
                    if (LauncherApplication.isIceCreamSandwichOrLater()) setLayerType(LAYER_TYPE_NONE, null);
                    dragLayer.removeView(DragController2.this);
                }
            }
        });
    }
    
    public final void setDropTarget (DropTarget2 dropTarget) {
        this.dropTarget = dropTarget;
    }
    
    public final DropTarget2 getDropTarget () {
        return dropTarget;
    }
}
