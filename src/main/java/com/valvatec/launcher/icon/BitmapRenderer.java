/*
 * Draws shadow and glow effects around the shape of a bitmap's alpha channel, using blur mask
 * filters whose radii scale with screen density. One shared instance owns the Paint objects and
 * the offset array that every draw call changes, so draw calls should run one at a time, for
 * example all on the UI thread. drawSoftShadow blurs the source once and paints the result onto a
 * caller's canvas. The three layered variants build an inner glow and two outer blurs from a
 * clipped mask. They then erase the source bitmap and redraw it with only those layers.
 */
package com.valvatec.launcher.icon;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.TableMaskFilter;

import com.valvatec.launcher.application.LauncherApplication;

/**
 * A class to help rendering soft shadows. 
 */
public final class BitmapRenderer {
    private static BitmapRenderer instance;

    /**
     * Truncated to int. For example, at density 1.5 scale is 1 and blurRadius is 18.
     */
    public static final int scale = (int) (1.0f * LauncherApplication.density);

    public static final int blurRadius = (int) (12 * LauncherApplication.density);

    /**
     * Radii are in pixels times density. At density 2, for example, the outer filters blur by 24,
     * 12, 4 and 2 pixels.
     */
    private static final BlurMaskFilter outerLarge = new BlurMaskFilter(
            12 * LauncherApplication.density, BlurMaskFilter.Blur.OUTER);
    private static final BlurMaskFilter outerMedium = new BlurMaskFilter(
            6 * LauncherApplication.density, BlurMaskFilter.Blur.OUTER);
    private static final BlurMaskFilter outerSmall = new BlurMaskFilter(
            2 * LauncherApplication.density, BlurMaskFilter.Blur.OUTER);
    private static final BlurMaskFilter outerTiny = new BlurMaskFilter(
            1 * LauncherApplication.density, BlurMaskFilter.Blur.OUTER);

    /**
     * normalLarge uses 4 times density and normalMedium uses 6 times density, so the medium filter
     * is the wider of the two.
     */
    private static final BlurMaskFilter normalMedium = new BlurMaskFilter(
            6 * LauncherApplication.density, BlurMaskFilter.Blur.NORMAL);
    private static final BlurMaskFilter normalLarge = new BlurMaskFilter(
            4 * LauncherApplication.density, BlurMaskFilter.Blur.NORMAL);
    private static final BlurMaskFilter normalSmall = new BlurMaskFilter(
            2 * LauncherApplication.density, BlurMaskFilter.Blur.NORMAL);

    /**
     * Maps alpha at or below 0 to transparent and alpha at or above 200 to fully opaque, ramping
     * in between, which gives the soft shadow a firmer core.
     */
    private static final MaskFilter clipTable = TableMaskFilter.CreateClipTable(0, 200);

    private final Paint shadowPaint;
    private final Paint blurPaint;
    private final Paint cutPaint;
    private final Paint clipPaint;
    /**
     * extractAlpha writes into this array where the extracted bitmap must be drawn relative to the
     * source. The value is negative when a blur reaches past the source's edges.
     */
    private int[] offset;

    public static synchronized BitmapRenderer getInstance() {
        if (instance == null) {
            instance = new BitmapRenderer();
        }
        return instance;
    }
    
    private BitmapRenderer() {
        offset = new int[2];
        shadowPaint = new Paint();
        blurPaint = new Paint();
        cutPaint = new Paint();
        clipPaint = new Paint();

        shadowPaint.setFilterBitmap(true);
        shadowPaint.setAntiAlias(true);

        blurPaint.setFilterBitmap(true);
        blurPaint.setAntiAlias(true);

        cutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        cutPaint.setFilterBitmap(true);
        cutPaint.setAntiAlias(true);

        // Drops alpha below 180 and makes alpha from 255 fully opaque, so faint antialiased edges
        // are left out of the mask the layered shadows start from.
        clipPaint.setMaskFilter(TableMaskFilter.CreateClipTable(180, 255));
    }

    /**
     * The source is only read. Its alpha goes through the 6-times-density outer blur, and the halo
     * is drawn at the returned offset so it lines up with the source when both share an origin.
     * The temporary bitmap is recycled, while the caller keeps ownership of bitmap and canvas.
     */
    public final void drawSoftShadow(Bitmap bitmap, Canvas shadow, int color) {
        blurPaint.setMaskFilter(outerMedium);
        Bitmap b = bitmap.extractAlpha(blurPaint, offset);
        shadowPaint.setMaskFilter(clipTable);
        shadowPaint.setAlpha(150);
        shadowPaint.setColor(color);
        shadow.drawBitmap(b, offset[0], offset[1], shadowPaint);
        b.recycle();
    }
    
    private void drawBlurredShadow(Bitmap bitmap, Canvas shadow, int color, int color2,
            int blurRadius) {
        drawShadowLayers(bitmap, shadow, color, color2, clipPaint, blurRadius);
    }
    
    // blurRadius selects the thickness: 0 medium, 1 thin, 2 thick
    private void drawShadowLayers(Bitmap bitmap, Canvas shadow, int color, int color2, Paint blur,
            int blurRadius) {
        // Shares the instance's offset array, so this call overwrites whatever an earlier call
        // left there.
        int[] outerBlurOffset = offset;
        if (blur == null) {
            blur = clipPaint;
        }
        Bitmap temp = bitmap.extractAlpha(blur, outerBlurOffset);
        final BlurMaskFilter outerBlurMaskFilter;
        // Thickness sets the wide outer blur: 0 uses 6, 1 uses 2 and 2 uses 12 times density. Any
        // other value throws before anything is drawn, though temp has already been allocated.
        switch (blurRadius) {
            case 0:
                outerBlurMaskFilter = outerMedium;
                break;
            case 1:
                outerBlurMaskFilter = outerSmall;
                break;
            case 2:
                outerBlurMaskFilter = outerLarge;
                break;
            default:
                throw new RuntimeException("Invalid blur thickness");
        }

        blurPaint.setMaskFilter(outerBlurMaskFilter);
        int[] tempOffset = new int[2];

        // Each layer gets its own offset array because the layers are drawn back at different
        // positions.
        Bitmap thickOuterBlur = temp.extractAlpha(blurPaint, tempOffset);

        // The thin outer layer is 2 times density for thick shadows and 1 times density otherwise.
        if (blurRadius == 2) {
            blurPaint.setMaskFilter(outerSmall);
        } else {
            blurPaint.setMaskFilter(outerTiny);
        }
        int[] thinOuterBlurOffset = new int[2];
        Bitmap thinOuterBlur = temp.extractAlpha(blurPaint, thinOuterBlurOffset);

        // Draw a mask
        shadow.setBitmap(temp);

        // SRC_OUT with opaque black leaves black where temp was transparent and clears it where
        // temp was opaque. This turns temp into an inverted mask of the area outside the shape.
        shadow.drawColor(0xff000000, PorterDuff.Mode.SRC_OUT);

        final BlurMaskFilter innerBlurMaskFilter;

        // Inner glow radius: thickness 0 uses 4, 1 uses 2 and 2 uses 6 times density.
        switch (blurRadius) {
            case 0:
                innerBlurMaskFilter = normalLarge;
                break;
            case 1:
                innerBlurMaskFilter = normalSmall;
                break;
            case 2:
                innerBlurMaskFilter = normalMedium;
                break;
            default:
                throw new RuntimeException("Invalid blur thickness");
        }

        final int[] blurOffset = new int[2];
        blurPaint.setMaskFilter(innerBlurMaskFilter);
        // Blurring the inverted mask spreads it inward across the shape's edge.
        Bitmap blurMask = temp.extractAlpha(blurPaint, blurOffset);
        
        shadow.setBitmap(blurMask);
        // DST_OUT at the negated offset removes the unblurred inverted mask, leaving only the blur
        // that fell inside the shape, an inner glow. The two rectangles also clear the left and
        // top margin strips that lie before the source's origin.
        shadow.drawBitmap(temp, -blurOffset[0], -blurOffset[1], cutPaint);
        shadow.drawRect(0, 0, -blurOffset[0], blurMask.getHeight(), cutPaint);
        shadow.drawRect(0, 0, blurMask.getWidth(), -blurOffset[1], cutPaint);

        // Draw the resulting layers back onto the source bitmap
        shadow.setBitmap(bitmap);
        // Clears the caller's bitmap first, so the original pixels are replaced by the inner glow
        // and the wide outer blur in color and the thin outer blur in color2.
        shadow.drawColor(0, PorterDuff.Mode.CLEAR);
        shadowPaint.setColor(color);
        shadow.drawBitmap(blurMask, blurOffset[0], blurOffset[1], shadowPaint);
        shadow.drawBitmap(thickOuterBlur, tempOffset[0], tempOffset[1], shadowPaint);

        shadowPaint.setColor(color2);
        shadow.drawBitmap(thinOuterBlur, thinOuterBlurOffset[0], thinOuterBlurOffset[1], shadowPaint);

        // Detaches the canvas from the source before the temporaries are recycled, only when the
        // helper reports Ice Cream Sandwich or later.
        if (LauncherApplication.isIceCreamSandwichOrLater()) {
            shadow.setBitmap(null);
        }

        // All four intermediate bitmaps are recycled; the caller's bitmap and canvas are not.
        temp.recycle();
        thinOuterBlur.recycle();
        thickOuterBlur.recycle();
        blurMask.recycle();
    }

    public final void drawThickShadow(Bitmap bitmap, Canvas shadow, int color, int color2) {
        drawBlurredShadow(bitmap, shadow, color, color2, 2);
    }
    
    /**
     * Passing null falls back to clipPaint, the same paint drawBlurredShadow passes, so all three
     * variants differ only in thickness.
     */
    public final void drawMediumShadow(Bitmap bitmap, Canvas shadow, int color, int color2) {
        drawShadowLayers(bitmap, shadow, color, color2, null, 0);
    }
    
    public final void drawThinShadow(Bitmap bitmap, Canvas shadow, int color, int color2) {
        drawBlurredShadow(bitmap, shadow, color, color2, 1);
    }
}
