package com.valvatec.launcher.data;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.ImageView;

import com.pribevia.privacy.R;
import com.valvatec.launcher.data.item.CustomWidgetInfo;
import com.valvatec.launcher.ui.WidgetSizeCalculator;

import java.util.HashMap;

/**
 * Preview bitmaps of the widgets in the widget list (installed app widgets and the launcher's
 * own custom widgets), kept until {@link #clearPreviews()}. A widget without a preview image of
 * its own gets its icon on the default background, sized to its cell span.
 */
public final class WidgetPreviewCache {
	private static WidgetPreviewCache instance;
	/**
	 * One background thread shared by all callers, so previews are made one at a time, in the
	 * order posted.
	 */
	private static final Handler worker;

	static {
		HandlerThread thread = new HandlerThread("widget-preview");
		thread.start();
		worker = new Handler(thread.getLooper());
	}

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final HashMap<String, Bitmap> previews = new HashMap<String, Bitmap>();

	private WidgetPreviewCache(Context context) {
		// getInstance passes the application context, so the singleton holds no Activity.
		this.context = context;
	}

	public static synchronized WidgetPreviewCache getInstance(Context context) {
		if (instance == null) {
			instance = new WidgetPreviewCache(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Sets the preview of {@code tag} (an AppWidgetProviderInfo or CustomWidgetInfo) on the view:
	 * at once when it is cached, else when it has been made in the background, provided the view
	 * still shows that tag.
	 */
	public void loadPreview(final ImageView view, final Object tag) {
		// A view that is not laid out yet uses half the screen width. The width is part of the
		// key, so one widget can be cached at several widths.
		final int maxWidth = view.getWidth() > 0 ? view.getWidth() : context.getResources().getDisplayMetrics().widthPixels / 2;
		Bitmap cached;
		synchronized (previews) {
			cached = previews.get(keyOf(tag, maxWidth));
		}
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		worker.post(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getPreview(tag, maxWidth);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// By identity: the view may have been recycled for another widget while
						// the preview was made.
						if (view.getTag() == tag) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** Forgets every preview made so far. */
	public void clearPreviews() {
		synchronized (previews) {
			previews.clear();
		}
	}

	/** The preview of {@code info}, at most {@code maxWidth} pixels wide. */
	public Bitmap getPreview(Object info, int maxWidth) {
		String key = keyOf(info, maxWidth);
		synchronized (previews) {
			// Checked under the lock but built outside it. Two threads can build the same preview,
			// and the last put wins.
			Bitmap cached = previews.get(key);
			if (cached != null) {
				return cached;
			}
		}
		int density = context.getResources().getDisplayMetrics().densityDpi;
		Drawable image = info instanceof AppWidgetProviderInfo
				? ((AppWidgetProviderInfo) info).loadPreviewImage(context, density) : null;
		Bitmap bitmap;
		if (image != null) {
			// The widget's own preview, scaled down to the width if it is wider.
			int width = Math.max(1, image.getIntrinsicWidth());
			int height = Math.max(1, image.getIntrinsicHeight());
			// Only scaled down. An 800 px wide preview with maxWidth 400 gets 0.5 and is drawn 400
			// px wide.
			float scale = maxWidth > 0 && width > maxWidth ? maxWidth / (float) width : 1.0F;
			bitmap = render(image, null, Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
		} else {
			// Without its own preview: the icon on a placeholder of the widget's span.
			Drawable icon;
			int[] span;
			if (info instanceof AppWidgetProviderInfo) {
				AppWidgetProviderInfo widget = (AppWidgetProviderInfo) info;
				icon = widget.loadIcon(context, density);
				span = WidgetSizeCalculator.computeSpan(context, widget);
			} else {
				CustomWidgetInfo widget = (CustomWidgetInfo) info;
				icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
				span = new int[] { widget.spanX, widget.spanY };
			}
			// A widget with no span is drawn as 1x1.
			if (span == null) {
				span = new int[] { 1, 1 };
			}
			// Square cells: the span in cells, as wide as allowed.
			int spanX = Math.max(1, span[0]);
			int spanY = Math.max(1, span[1]);
			// maxWidth is used whenever it is positive; otherwise the width is the cell width
			// times spanX.
			int width = maxWidth > 0 ? maxWidth : spanX * context.getResources().getDimensionPixelSize(R.dimen.apps_customize_cell_width);
			// A 4x2 span at width 400 gives 400x200.
			int height = Math.max(1, width * spanY / spanX);
			bitmap = render(context.getResources().getDrawable(R.drawable.default_widget_preview_holo), icon, width, height);
		}
		synchronized (previews) {
			previews.put(key, bitmap);
		}
		return bitmap;
	}

	/** Draws background over the whole bitmap and icon, if any, centred at up to half the smaller side. */
	private static Bitmap render(Drawable background, Drawable icon, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		background.setBounds(0, 0, width, height);
		background.draw(canvas);
		if (icon != null) {
			// At 400x200 the icon is at most 100 px, and no larger than its own intrinsic width.
			int size = Math.min(width, height) / 2;
			if (icon.getIntrinsicWidth() > 0) {
				size = Math.min(size, icon.getIntrinsicWidth());
			}
			int left = (width - size) / 2;
			int top = (height - size) / 2;
			icon.setBounds(left, top, left + size, top + size);
			icon.draw(canvas);
		}
		return bitmap;
	}

	private static String keyOf(Object info, int maxWidth) {
		ComponentName provider = info instanceof AppWidgetProviderInfo ? ((AppWidgetProviderInfo) info).provider
				: ((CustomWidgetInfo) info).providerName;
		// Keyed by provider component and width only, so two entries with the same provider and
		// width share one preview.
		return provider.flattenToShortString() + "@" + maxWidth;
	}
}
