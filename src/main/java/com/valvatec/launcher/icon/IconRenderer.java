/*
 * Turns drawables and resources into launcher icon bitmaps, folder thumbnails and dock
 * reflections, keeping all sizes, paints and theme drawables in static fields shared by every
 * caller. The first call to drawIcon, addReflection or createFolderIcon runs initSizes, which
 * reads dimensions, sets up the paints and picks a theme mode from two boolean resources. drawIcon
 * then composes each icon over the background that mode selects. It serializes on drawCanvas, so
 * the shared canvas, basePaint and boundsCache are used by one thread at a time. Smaller helpers
 * lazily load shared artwork, center one bitmap on another, tell whether an item's package is a
 * system package, and classify or clean text.
 */
package com.valvatec.launcher.icon;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.TableMaskFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

import com.pribevia.privacy.R;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.FolderInfo;
import com.valvatec.launcher.data.item.ItemContainer;
import com.valvatec.launcher.data.item.ItemInfo;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.ui.common.IconDrawable;

/**
 * Holds only static state and methods, so every caller sees the same cached sizes, drawables and
 * theme mode.
 */
public final class IconRenderer {
    private static Drawable defaultFolderIcon;
    private static Drawable hideIcon;
    private static Drawable defaultBackground;
    private static Drawable smallBackground;
    private static Drawable smallAddBackground;
    // 0: colored backgrounds, 1: mask and accessory overlay, 2: single background drawable
    private static int themeMode = 2;
    /**
     * Starts true and is false after initSizes unless the resolved mode is 0, because the mode-0
     * branch sets it back to true.
     */
    public static boolean useDefaultTheme = true;
    /**
     * Stays -1 until initSizes runs; addReflection checks this field to decide whether to load
     * sizes first.
     */
    private static int dockShadowHeight = -1;
    private static int dockShadowGap = -1;
    /**
     * The -1 sentinel marks sizes as not yet loaded; drawIcon and createFolderIcon test this field
     * before using any size.
     */
    private static int iconWidth = -1;
    private static int iconHeight = -1;
    private static int iconBoxWidth = -1;
    private static int iconBoxHeight = -1;
    private static int systemIconSize = -1;
    private static Drawable masksBackground;
    private static Drawable accessoryBackground;
    private static Drawable folderBase;

    private static final Paint basePaint = new Paint();
    private static final Paint blurPaint = new Paint();
    private static final Paint badgePaint = new Paint();
    private static final Paint badgeHighlightPaint = new Paint();
    private static final Paint grayPaint = new Paint();
    private static final Rect boundsCache = new Rect();
    private static final Canvas drawCanvas = new Canvas();
    /**
     * In mode 0 it holds the color backgrounds loaded by initSizes, and drawIcon asks it for a
     * background per icon; it is cleared whenever the theme is reloaded.
     */
    private static Palette bitmapCache = new Palette();

    static {
        // The filter clears the dither flag and sets bitmap filtering on every paint drawn through
        // this canvas, so scaled artwork is smoothed.
        drawCanvas.setDrawFilter(new PaintFlagsDrawFilter(
                Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
    }

    private static Bitmap cellBackground;
    private static Bitmap cellHighlight;
    private static int folderPadding = -1;
    private static int folderSpacing = -1;
    public static int defaultRadius = 5;
    public static int scaleMode = 1;

    public static Bitmap drawIcon(Drawable wrappee, Context context) {
        boolean applyBackground;
        // Locking on the shared canvas also guards basePaint and boundsCache, which only this
        // method uses.
        synchronized (drawCanvas) {
            if (iconWidth == -1)
                initSizes(context);
            Resources resources = context.getResources();
            int width = iconWidth;
            int height = iconHeight;
            int intrinsicWidth = wrappee.getIntrinsicWidth();
            int intrinsicHeight = wrappee.getIntrinsicHeight();
            // Three size cases: no background when the configured size equals the system size or
            // the drawable already matches exactly; icon size when the drawable is one pixel short
            // in either dimension (e.g. iconWidth 72, intrinsic 71); otherwise the system size.
            // Both background cases also require LauncherSettings.isLoaded.
            if ((iconWidth == systemIconSize) || ((intrinsicWidth == iconWidth) && (intrinsicHeight == iconHeight))) {
                applyBackground = false;
            } else if (((intrinsicWidth + 1) == iconWidth) || ((intrinsicHeight + 1) == iconHeight)) {
                width = iconWidth;
                height = iconHeight;
                applyBackground = LauncherSettings.isLoaded;
            } else {
                width = height = systemIconSize;
                applyBackground = LauncherSettings.isLoaded;
            }
            // The width and height chosen above only become a PaintDrawable's intrinsic size; the
            // output bitmap below is always the icon box size.
            if ((wrappee instanceof PaintDrawable)) {
                PaintDrawable paintDrawable = (PaintDrawable) wrappee;
                paintDrawable.setIntrinsicWidth(width);
                paintDrawable.setIntrinsicHeight(height);
            } else if ((wrappee instanceof BitmapDrawable)) {
                BitmapDrawable bd = (BitmapDrawable) wrappee;
                // A density of 0 means the bitmap carries no density, so giving it the display
                // metrics lets it scale like other resources.
                if (bd.getBitmap().getDensity() == 0)
                    bd.setTargetDensity(
                            context.getResources().getDisplayMetrics());
            }
            // initSizes sets the box equal to the icon size, so the output is always iconWidth by
            // iconHeight.
            width = iconBoxWidth;
            height = iconBoxHeight;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = drawCanvas;
            canvas.setBitmap(bitmap);
            if (applyBackground) {
                Rect dst = new Rect(0, 0, width, height);
                Drawable src;
                // Mode 2 stretches one background drawable over the whole box.
                if (themeMode == 2) {
                    if (defaultBackground == null)
                        defaultBackground = resources.getDrawable(R.drawable.bg);
                    src = (defaultBackground);
                    src.setBounds(dst);
                    src.draw(canvas);
                } else if (themeMode == 1) {
                    // Mode 1 draws the mask at its own intrinsic size, centered; e.g. a 72 box and
                    // a 64 mask give left = top = 4. masksBackground is only loaded by initSizes
                    // in mode 1.
                    intrinsicWidth = masksBackground.getIntrinsicWidth();
                    intrinsicHeight = masksBackground.getIntrinsicHeight();
                    int left = (width - intrinsicWidth) / 2;
                    int top = (height - intrinsicHeight) / 2;
                    basePaint.reset();
                    masksBackground.setBounds(new Rect(left, top, intrinsicWidth + left, intrinsicHeight + top));
                    masksBackground.draw(canvas);
                } else {
                    // Mode 0 takes a background picked from the loaded colors for this drawable,
                    // falling back to the black background when none is returned, scaled to fill
                    // the box.
                    Bitmap background = bitmapCache.dominantColor(wrappee);
                    if (background == null)
                        background = ((BitmapDrawable) resources.getDrawable(
                                R.drawable.bg_black)).getBitmap();
                    basePaint.reset();
                    basePaint.setAntiAlias(true);
                    canvas.drawBitmap(background, null, dst, basePaint);
                }
            }
            // The drawable's bounds are saved because drawing resizes it to the box, and the
            // caller's bounds are put back before returning.
            boundsCache.set(wrappee.getBounds());
            if (applyBackground) {
                basePaint.reset();
                basePaint.setAntiAlias(true);
                // The layer is composited with SRC_ATOP when restored, so icon pixels appear only
                // where the background already has coverage and are clipped to its shape.
                basePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                canvas.saveLayer(null, basePaint, Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            }
            wrappee.setBounds(0, 0, width, height);
            wrappee.draw(canvas);
            if (applyBackground) {
                // Restoring composites the icon layer; in mode 1 the accessory overlay is then
                // drawn over the full box, above both background and icon.
                canvas.restore();
                if (themeMode == 1) {
                    accessoryBackground.setBounds(new Rect(0, 0, width, height));
                    accessoryBackground.draw(canvas);
                }
            }
            wrappee.setBounds(boundsCache);
            return (bitmap);
        }
    }


    private static void initSizes(Context context) {
        Resources resources = context.getResources();
        // Display density scales the blur radius, giving a radius of five density-independent
        // pixels.
        float density = resources.getDisplayMetrics().density;
        dockShadowHeight = (int) resources.getDimension(R.dimen.dock_icon_shadow_height);
        dockShadowGap = (int) resources.getDimension(R.dimen.dock_icon_shadow_gap);
        iconWidth = iconHeight = (int) resources.getDimension(R.dimen.app_icon_size);
        // The icon box is always square and equal to the icon size.
        iconBoxWidth = iconBoxHeight = iconWidth;
        systemIconSize =
                (int) resources.getDimension(R.dimen.app_icon_size_system);
        folderPadding =
                (int) resources.getDimension(R.dimen.folder_thumbnail_padding);
        folderSpacing =
                (int) resources.getDimension(R.dimen.folder_thumbnail_spacing);

        blurPaint.setMaskFilter(
                new BlurMaskFilter(density * 5.0F, BlurMaskFilter.Blur.NORMAL));
        badgePaint.setColor(0xFFFFC300);
        badgePaint.setMaskFilter(
                TableMaskFilter.CreateClipTable(0, 30));
        badgeHighlightPaint.setColor(0xFFFF8E00);
        badgeHighlightPaint.setMaskFilter(
                TableMaskFilter.CreateClipTable(0, 30));
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0.2 keeps a fifth of the color, and alpha 136 of 255 draws at about half
        // opacity, giving a faded, mostly gray look.
        colorMatrix.setSaturation(0.2F);
        grayPaint.setColorFilter(
                new ColorMatrixColorFilter(colorMatrix));
        grayPaint.setAlpha(136);
        Resources r = context.getResources();
        int mode;
        boolean accessory = r.getBoolean(R.bool.useAccessory);
        boolean bg = r.getBoolean(R.bool.useBg);
        // The accessory flag wins over the background flag; with neither set the mode is 0
        // (colored backgrounds).
        if (accessory)
            mode = 1;
        else if (bg)
            mode = 2;
        else
            mode = 0;
        // A repeat resolve to mode 0 keeps the loaded colors and drawables; since themeMode starts
        // at 2, the first call with mode 0 skips this return and loads the colors.
        if ((mode == 0) && (themeMode == 0)) {
            useDefaultTheme = true;
            return;
        }
        // Before reloading, the colors are cleared and each cached theme drawable has its callback
        // removed and is dropped, so the new mode starts from fresh resources.
        bitmapCache.clear();
        themeMode = mode;
        useDefaultTheme = false;
        if (defaultBackground != null) {
            defaultBackground.setCallback(null);
            defaultBackground = null;
        }
        if (accessoryBackground != null) {
            accessoryBackground.setCallback(null);
            accessoryBackground = null;
        }
        if (masksBackground != null) {
            masksBackground.setCallback(null);
            masksBackground = null;
        }
        if (folderBase != null) {
            folderBase.setCallback(null);
            folderBase = null;
        }
        themeMode = mode;
        switch (mode) {
            case 0:
                useDefaultTheme = true;
                // Mode 0 loads five color backgrounds for drawIcon to choose from.
                bitmapCache.addColor(((BitmapDrawable) r.getDrawable(R.drawable.bg_black)).getBitmap());
                bitmapCache.addColor(((BitmapDrawable) r.getDrawable(R.drawable.bg_white)).getBitmap());
                bitmapCache.addColor(((BitmapDrawable) r.getDrawable(R.drawable.bg_yellow)).getBitmap());
                bitmapCache.addColor(((BitmapDrawable) r.getDrawable(R.drawable.bg_green)).getBitmap());
                bitmapCache.addColor(((BitmapDrawable) r.getDrawable(R.drawable.bg_blue)).getBitmap());
                break;
            case 2:
                if (defaultBackground == null)
                    defaultBackground = r.getDrawable(R.drawable.bg);
                break;
            case 1:
                if (accessoryBackground == null)
                    accessoryBackground = r.getDrawable(R.drawable.bg_accessory);
                if (masksBackground == null)
                    masksBackground = r.getDrawable(R.drawable.bg_masks);
                break;
        }

        // The folder base is loaded in every mode except the early-return path, which keeps the
        // previous one.
        if (folderBase == null)
            folderBase = r.getDrawable(R.drawable.ic_launcher_folder);
    }

    /**
     * Loaded once and returned as the same instance afterwards, so bounds or alpha set by one
     * caller are seen by all.
     */
    public static Drawable getDefaultFolderIcon(Context context) {
        if (defaultFolderIcon == null)
            defaultFolderIcon = context.getResources().getDrawable(R.drawable.ic_launcher_folder);
        return defaultFolderIcon;
    }

    public static Drawable getHideIcon(Context context) {
        if (hideIcon == null)
            hideIcon = context.getResources().getDrawable(R.drawable.icon_hide);
        return hideIcon;
    }

    /**
     * Loaded once with bitmap filtering on, so it stays smooth when stretched; the same instance
     * is returned to every caller.
     */
    public static Drawable getSmallBackground(Context context) {
        Drawable drawable;
        if (smallBackground == null) {
            drawable = context.getResources().getDrawable(R.drawable.homescreen_small_bg);
            smallBackground = (drawable);
            smallBackground.setFilterBitmap(true);
        }
        return smallBackground;
    }

    public static Drawable getSmallAddBackground(Context context) {
        Drawable drawable;
        if (smallAddBackground == null) {
            drawable = context.getResources().getDrawable(R.drawable.homescreen_small_add_bg);
            smallAddBackground = (drawable);
            smallAddBackground.setFilterBitmap(true);
        }
        return smallAddBackground;
    }

    /**
     * Returns -1 until one of the size-loading methods has run initSizes.
     */
    public static int getIconWidth() {
        return iconWidth;
    }


    public static Bitmap addReflection(Bitmap bitmap, Context context) {
        if (dockShadowHeight == -1)
            initSizes(context);
        int shadowHeight = dockShadowHeight;
        int shadowGap = dockShadowGap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // A -1 vertical scale flips the copied strip upside down.
        matrix.preScale(1.0F, -1.0F);
        // Only the bottom shadowHeight rows are copied; e.g. height 72 and shadowHeight 10 take
        // rows 62 to 71.
        Bitmap reflection = Bitmap.createBitmap(bitmap, 0, height - shadowHeight, width, shadowHeight, matrix, false);
        int resultWidth = width;
        // The result adds the gap and the reflection below the icon; e.g. 72 + 10 + 4 = 86 rows.
        int resultHeight = height + shadowHeight + shadowGap;
        Bitmap result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
        canvas.drawBitmap(reflection, 0.0F, height + shadowGap, null);
        Paint paint = new Paint();
        LinearGradient gradient = new LinearGradient(0.0F, bitmap.getHeight(), 0.0F, shadowGap + result.getHeight(), 1895825407, 16777215, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        // With DST_IN, the pixels already drawn keep their color but take on the gradient's alpha,
        // so the reflection fades along its length.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0.0F, height + shadowGap, width, bitmap.getHeight() + shadowHeight + shadowGap, paint);
        // Only the intermediate strip is recycled; the input bitmap stays owned by the caller.
        reflection.recycle();
        return result;
    }

    public static Bitmap overlayBitmap(Bitmap base, Bitmap overlay) {
        Bitmap result = null;
        if (base != null) {
            result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // The overlay is centered on the base; e.g. a 72 base and a 48 overlay give left = top
            // = 12.
            float f1 = base.getWidth() - overlay.getWidth();
            float f2 = base.getHeight() - overlay.getHeight();
            float left = f1 / 2.0F;
            float top = f2 / 2.0F;
            canvas.drawBitmap(base, 0.0F, 0.0F, null);
            canvas.drawBitmap(overlay, left, top, null);
            canvas.save(31);
            canvas.restore();
            // Both inputs are recycled, so callers must not use them after this call; a null base
            // returns null and leaves them untouched.
            base.recycle();
            overlay.recycle();
        }
        return result;
    }

    public static boolean isRemovable(Context context, Object item) {
        String packageName = null;
        // A shortcut counts as removable only when its intent names a component whose package is
        // not a system package.
        if ((item instanceof ShortcutInfo)) {
            if (((ShortcutInfo) item).intent == null)
                return false;
            ComponentName componentName = ((ShortcutInfo) item).intent.getComponent();
            if (componentName == null)
                return false;
            packageName = componentName.getPackageName();
        } else if ((item instanceof AppWidgetProviderInfo)) {
            packageName = ((AppWidgetProviderInfo) item).provider.getPackageName();
        } else if ((item instanceof FolderInfo)) {
            return false;
        }
        return !isSystemPackage(context, packageName);
    }

    // Packages that cannot be found are treated as system packages.
    private static boolean isSystemPackage(Context context, String packageName) {
        boolean isSystem = true;
        try {
            // Asking with GET_UNINSTALLED_PACKAGES also finds packages that are uninstalled but
            // still have data kept, so they are judged by their flags.
            int flags = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES).flags;
            if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                isSystem = false;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isSystem;
    }

    public static Drawable createFolderIcon(Context context, ItemContainer container,
                                       boolean contentOnly) {
        if (iconWidth == -1)
            initSizes(context);
        Resources resources = context.getResources();
        int itemCount = container.getItemCount();
        if (folderBase == null)
            folderBase = (resources.getDrawable(R.drawable.ic_launcher_folder));
        // Alpha is reset to opaque because the shared folder drawable may have been faded by
        // another user.
        folderBase.setAlpha(255);
        int baseWidth = folderBase.getIntrinsicWidth();
        int baseHeight = folderBase.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // With contentOnly set, the folder base is skipped and the bitmap holds only the
        // thumbnails.
        if (!contentOnly) {
            canvas.save();
            // The base keeps its intrinsic bounds but is scaled to the icon size; e.g. a 96 base
            // and 72 icon scale by 0.75.
            if ((iconWidth != baseWidth) || (iconHeight != baseHeight))
                canvas.scale((float) iconWidth / baseWidth,
                        (float) iconHeight / baseHeight);
            folderBase.setBounds(0, 0, baseWidth, baseHeight);
            folderBase.draw(canvas);
            canvas.restore();
        }
        int padding = folderPadding;
        int paddingY = folderPadding;
        int spacingX = folderSpacing;
        int spacingY = folderSpacing;
        // Cell size and centering offsets are derived from the base width; e.g. width 96, spacing
        // 4, padding 6 give cellSize (96 - 16 - 6) / 3 = 24 and offsetX (96 - 72 - 8) / 2 = 8.
        int cellSize = (folderBase.getIntrinsicWidth() - 4 * folderSpacing - padding) / 3;
        int offsetX = (folderBase.getIntrinsicWidth() - cellSize * 3 - 2 * spacingX) / 2;
        int offsetY = (folderBase.getIntrinsicHeight() - cellSize * 3 - 2 * spacingY) / 2;
        // Draw at most nine item icons in a 3x3 grid
        for (int index = 0; index < itemCount; index++) {
            ItemInfo itemInfo = container.getItem(index);
            if (index >= 9)
                break;
            int iconBitmapWidth = itemInfo.icon.getWidth();
            int iconBitmapHeight = itemInfo.icon.getHeight();
            Matrix matrix = new Matrix();
            // Each icon is scaled to a square cell regardless of its aspect ratio.
            matrix.postScale((float) cellSize / iconBitmapWidth, (float) cellSize / iconBitmapHeight);
            Bitmap scaled = Bitmap.createBitmap(itemInfo.icon, 0, 0, iconBitmapWidth, iconBitmapHeight, matrix, true);
            // Index fills the grid row by row; e.g. index 4 is column 1, row 1, so x = 1 * (24 +
            // 4) + 8 = 36.
            canvas.drawBitmap(scaled, index % 3 * (cellSize + spacingX) + offsetX,
                    index / 3 * (cellSize + spacingY) + offsetY, null);
            scaled.recycle();
        }
        // The composed bitmap is wrapped with the current LauncherSettings.iconScale.
        return new IconDrawable(bitmap, LauncherSettings.iconScale);
    }

    /**
     * Decoded once and the same Bitmap is handed to every caller.
     */
    public static Bitmap getCellBackground(Context context) {
        Bitmap bitmap;
        if (cellBackground == null) {
            Resources resources = context.getResources();
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.launcher_widget_cell_bg);
            cellBackground = (bitmap);
        }
        return cellBackground;
    }

    public static Bitmap getCellHighlight(Context context) {
        Bitmap bitmap;
        if (cellHighlight == null) {
            Resources resources = context.getResources();
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.launcher_widget_cell_highlight);
            cellHighlight = (bitmap);
        }
        return cellHighlight;
    }

    /**
     * Besides ideographs, characters from general punctuation and halfwidth/fullwidth forms also
     * count, so an em dash or a fullwidth letter returns true.
     */
    public static boolean isCjkChar(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
                || (block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
                || (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
                || (block == Character.UnicodeBlock.GENERAL_PUNCTUATION)
                || (block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
                || (block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS);
    }

    public static String stripWhitespace(String str) {
        return str.replaceAll("\u00a0", "").trim();
    }
}
