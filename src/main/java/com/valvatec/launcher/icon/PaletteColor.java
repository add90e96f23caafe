/*
 * Holds one candidate bitmap together with its average colour converted to CIE Lab, and scores
 * another bitmap by squared Lab distance. Only fully opaque pixels count toward an average. The
 * conversion linearises sRGB, applies a D50 matrix and stores L scaled from 0 to 100 up to 0 to
 * 255, with a and b rounded but not scaled.
 */
package com.valvatec.launcher.icon;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class PaletteColor {
    /**
     * Squared Euclidean distance without a square root, which keeps the same ordering. For
     * example, (10,0,0) against (7,4,0) gives 9 + 16 = 25.
     */
    private static int distanceTo(int lightness2, int chromaA2, int chromaB2, int otherL, int otherA, int otherB) {
        return (int) (Math.pow(lightness2 - otherL, 2.0d) + Math.pow(chromaA2 - otherA, 2.0d) + Math.pow(chromaB2 - otherB, 2.0d));
    }

    /**
     * These hold the average red, green and blue values from 0 to 255; the Lab values are kept in
     * labValues.
     */
    private int lightness;
    private int chromaA;
    private int chromaB;

    private int[] labValues;

    private Bitmap bitmap;

    public PaletteColor(Bitmap bm) {
        // Create the average color.
        int[] rgb = averageRgb(bm);
        lightness = rgb[0];
        chromaA = rgb[1];
        chromaB = rgb[2];

        labValues = rgbToLab(lightness, chromaA, chromaB);

        bitmap = bm;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private static int[] averageRgb(Bitmap bitmap) {
        // Long sums avoid overflow, since each can reach 255 times the pixel count.
        long r = 0;
        long g = 0;
        long b = 0;
        long totalPixels = 0;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = bitmap.getPixel(col, row);
                // Pixels that are not fully opaque are skipped. A bitmap with no opaque pixel
                // averages to 0,0,0, and integer division truncates each channel.
                if (Color.alpha(pixel) == 255) {
                    r += Color.red(pixel);
                    g += Color.green(pixel);
                    b += Color.blue(pixel);

                    ++totalPixels;
                }
            }
        }
        int[] results = new int[3];
        if (totalPixels != 0) {
            results[0] = (int) (r / totalPixels);
            results[1] = (int) (g / totalPixels);
            results[2] = (int) (b / totalPixels);
        }
        return results;
    }

    private static int[] rgbToLab(int red, int green, int blue) {
        float newRed = rgbToXyzHelper(red / 255f);
        float newGreen = rgbToXyzHelper(green / 255f);
        float newBlue = rgbToXyzHelper(blue / 255f);

        // Linear RGB to XYZ, D50 reference white
        float x = (newRed * 0.43605202f + newGreen * 0.3850816f + newBlue * 0.14308742f) / 0.964221f;
        float y =  newRed * 0.22249159f + newGreen * 0.71688604f + newBlue * 0.060621485f;
        float z = (newRed * 0.013929122f + newGreen * 0.097097f + newBlue * 0.7141855f) / 0.825211f;

        x = rgbToLabHelper(x);
        y = rgbToLabHelper(y);
        z = rgbToLabHelper(z);
        
        float l = 116f * y - 16f;
        float a = 500f * (x - y);
        float b = 200f * (y - z);

        int[] rgbResults = new int[3];
        // L is rounded after scaling by 2.55. White, where every channel is 255, gives x, y and z
        // of about 1, so L is 100 and stored as 255, with a and b near 0.
        rgbResults[0] = (int) (l * 2.55d + 0.5d);
        rgbResults[1] = (int) (a + 0.5d);
        rgbResults[2] = (int) (b + 0.5d);
        return rgbResults;
    }

    private static float rgbToXyzHelper(float channel) {
        // Below 0.04045 a channel is divided linearly; above it the 2.4 power curve applies. For
        // example, 0.5 becomes about 0.214.
        return (channel <= 0.04045) ? channel / 12f : (float) Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    private static float rgbToLabHelper(float scale) {
        // Cube root above the threshold and a linear segment below it, so very dark values do not
        // reach the steep part of the cube root.
        return (scale > 0.008856452f) ? (float) Math.pow(scale, 1.0 / 3.0) : (float) ((903.2963f * scale + 16.0) / 116.0);
    }

    public int distanceTo(Bitmap bm) {
        // Palette.scratch acts as a cache: bm is read only when all three entries are -1, and
        // later calls reuse the cached values whatever bitmap they receive. Callers must reset
        // scratch before scoring a different bitmap, as Palette.nearestColor does.
        int[] rgb = Palette.scratch;
        if (rgb[0] == -1 && rgb[1] == -1 && rgb[2] == -1) {
            rgb = averageRgb(bm);
            rgb = rgbToLab(rgb[0], rgb[1], rgb[2]);
            
            Palette.scratch[0] = rgb[0];
            Palette.scratch[1] = rgb[1];
            Palette.scratch[2] = rgb[2];
        }
        return distanceTo(labValues[0], labValues[1], labValues[2], rgb[0], rgb[1], rgb[2]);
    }
}
