package com.valvatec.launcher.ui.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * An icon bitmap drawn at a scale (LauncherSettings.iconScale): its intrinsic size is the bitmap's
 * size times the scale, and the bitmap is stretched to the bounds.
 */
public class IconDrawable extends Drawable {

    private final Bitmap bitmap;
    /**
     * FILTER_BITMAP_FLAG smooths the bitmap when it is stretched to bounds that differ from its
     * own size.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final int width;
    private final int height;

    public IconDrawable(Bitmap bitmap, float scale) {
        this.bitmap = bitmap;
        // Rounded to whole pixels. For example, a 48 px bitmap at scale 1.3 gives 62 (62.4).
        width = Math.round(bitmap.getWidth() * scale);
        height = Math.round(bitmap.getHeight() * scale);
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rect uses the whole bitmap and stretches it to the bounds, whatever the
        // intrinsic size.
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always reported translucent, whatever pixels the bitmap holds.
        return PixelFormat.TRANSLUCENT;
    }
}
