package com.valvatec.cache;

import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that knows whether ImageCache's memory cache holds it. ImageLoader makes plain
 * BitmapDrawables (API 11+ frees bitmaps itself), so ImageCache only meets this type if a caller
 * caches one.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
	boolean cached;

	/**
	 * Only records the flag; nothing else here reacts to it.
	 */
	public void setCached(boolean isCached) {
		cached = isCached;
	}
}
