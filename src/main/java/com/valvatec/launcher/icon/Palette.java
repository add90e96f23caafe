/*
 * Picks, from the bitmaps added, the one whose average colour is nearest in Lab space to an icon's
 * average colour. The static scratch array caches the icon's Lab values during one search, so the
 * icon is averaged once rather than once per candidate. Because scratch is static, it is shared by
 * every Palette.
 */
package com.valvatec.launcher.icon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public final class Palette {
    /**
     * All -1 means the icon's Lab values have not been computed yet.
     */
    static int[] scratch = new int[3];
    List<PaletteColor> colors = new ArrayList<PaletteColor>();

    public void addColor(Bitmap bitmap) {
        colors.add(new PaletteColor(bitmap));
    }

    public Bitmap dominantColor(Drawable icon) {
        final Bitmap bm;
        if (icon instanceof BitmapDrawable) {
            bm = ((BitmapDrawable) icon).getBitmap();
        } else {
            // Non-bitmap drawables are rendered at their intrinsic size, which must be positive
            // because createBitmap rejects a zero or negative width or height.
            bm = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        PaletteColor nc = nearestColor(bm);
        // With no colours added, the result is null.
        return nc != null ? nc.getBitmap() : null;
    }

    public void clear() {
        colors.clear();
    }

    private PaletteColor nearestColor(Bitmap bitmap) {
        PaletteColor lowest = null;
        int lowestDist = -1;
        // Resetting before the loop makes the first distanceTo compute this bitmap's colour.
        // Resetting after stops the next search from reusing it.
        resetScratch();
        for (int i = 0; i < colors.size(); ++i) {
            PaletteColor nc = colors.get(i);
            int distance = nc.distanceTo(bitmap);
            // The first candidate is always taken. Later ones replace it only when strictly
            // closer, so on a tie the earlier added colour wins.
            if (lowestDist == -1) {
                lowest = nc;
                lowestDist = distance;
            } else if (distance < lowestDist) {
                lowest = nc;
                lowestDist = distance;
            }
        }
        resetScratch();
        return lowest;
    }

    private static void resetScratch() {
        for (int i = 0; i < scratch.length; i++) {
            scratch[i] = -1;
        }
    }
}
