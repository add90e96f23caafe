/*
 * Holds a placeholder drawable that points back to the thumbnail task loading its image.
 */
package com.valvatec.files;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public final class ThumbnailDrawables {

	/**
	 * Has no bitmap of its own. Through a weak reference it lets a view's drawable find its load
	 * task without keeping that task alive, and getTask returns null once the task has been
	 * collected.
	 */
	static final class TaskBitmapDrawable extends BitmapDrawable {
		private final WeakReference<ThumbnailLoadTask> taskRef;

		public TaskBitmapDrawable(Resources res,
				ThumbnailLoadTask thumbnailLoadTask) {
			super(res, (Bitmap) null);
			this.taskRef = new WeakReference<ThumbnailLoadTask>(
					thumbnailLoadTask);
		}

		public ThumbnailLoadTask getTask() {
			return this.taskRef.get();
		}
	}

}
