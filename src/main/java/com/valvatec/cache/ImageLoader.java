package com.valvatec.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.valvatec.files.MediaThumbnails;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads images into ImageViews off the UI thread through an ImageCache. Without an ImageCallback
 * a path is decoded by MediaThumbnails.getThumbnail, which reads files under the vault through
 * their decrypted header.
 */
public class ImageLoader {

	public interface ImageCallback {
		Drawable loadDrawable(String path);

		Bitmap loadBitmap(String path);
	}

	private final Context context;
	private final Resources resources;
	private ImageCache imageCache;
	private ImageCallback imageCallback;
	private Bitmap loadingBitmap;
	private boolean exitTasksEarly = false;
	private boolean pauseWork = false;
	private final Object pauseWorkLock = new Object();

	/**
	 * imageSize is the cell size the caller shows; the default decode gives MediaThumbnails'
	 * 200-pixel square whatever it is.
	 */
	public ImageLoader(Context context, int imageSize) {
		// The application context is kept so that the loader holds no Activity.
		this.context = context.getApplicationContext();
		this.resources = context.getResources();
	}

	public void setLoadingImage(int resId) {
		loadingBitmap = BitmapFactory.decodeResource(resources, resId);
	}

	/**
	 * The disk cache is opened (or left off) on a worker thread; ImageCache's disk reads wait for
	 * it.
	 */
	public void addImageCache(ImageCache.CacheConfig config) {
		imageCache = ImageCache.create(config);
		final ImageCache cache = imageCache;
		final boolean clear = config.clearOnStart;
		// The clear runs after the init on the same worker, so it acts on the opened disk cache.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				cache.initDiskCache();
				if (clear) {
					cache.clearCache();
				}
			}
		});
	}

	public void setImageCallback(ImageCallback callback) {
		imageCallback = callback;
	}

	public void loadImage(String path, ImageView imageView) {
		if (path == null) {
			return;
		}
		// A memory hit is set on the calling thread without starting a task.
		BitmapDrawable value = imageCache != null ? imageCache.getFromMemory(path) : null;
		if (value != null) {
			// Stops a load still pending for this view so it cannot do more work for it.
			cancelWork(imageView);
			imageView.setImageDrawable(value);
		} else if (cancelPotentialWork(path, imageView)) {
			LoadTask task = new LoadTask(path, imageView);
			// The placeholder is set before the task starts, because the task only counts the view
			// as its own while it shows this placeholder.
			imageView.setImageDrawable(new AsyncDrawable(resources, loadingBitmap, task));
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Decodes the paths on the calling thread into the memory cache.
	 */
	public void preload(List<String> paths) {
		for (String path : paths) {
			// Stops once setExitTasksEarly(true) has been called. With no imageCache, nothing is
			// decoded.
			if (exitTasksEarly) {
				return;
			}
			if (imageCache != null && imageCache.getFromMemory(path) == null) {
				BitmapDrawable drawable = decode(path);
				if (drawable != null) {
					imageCache.addBitmapToCache(path, drawable);
				}
			}
		}
	}

	/**
	 * While true, loads wait before decoding (e.g. during a fling).
	 */
	public void setPauseWork(boolean pause) {
		synchronized (pauseWorkLock) {
			pauseWork = pause;
			if (!pauseWork) {
				// Wakes the tasks waiting in doInBackground.
				pauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * While true, loads finish without decoding or setting anything (the screen is going away).
	 */
	public void setExitTasksEarly(boolean exitEarly) {
		exitTasksEarly = exitEarly;
		// Unpauses so that waiting tasks wake up, see exitTasksEarly and return.
		setPauseWork(false);
	}

	public void flushCache() {
		final ImageCache cache = imageCache;
		if (cache != null) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					cache.flush();
				}
			});
		}
	}

	public void closeCache() {
		final ImageCache cache = imageCache;
		if (cache != null) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					cache.close2();
				}
			});
		}
	}

	private BitmapDrawable decode(String path) {
		if (imageCallback != null) {
			Drawable drawable = imageCallback.loadDrawable(path);
			// A callback drawable that is not a BitmapDrawable counts as not loaded.
			return drawable instanceof BitmapDrawable ? (BitmapDrawable) drawable : null;
		}
		Bitmap bitmap = MediaThumbnails.getThumbnail(path, context);
		return bitmap != null ? new BitmapDrawable(resources, bitmap) : null;
	}

	private static void cancelWork(ImageView imageView) {
		LoadTask task = getLoadTask(imageView);
		if (task != null) {
			task.cancel(true);
		}
	}

	/**
	 * Returns false when the view is already loading this path; otherwise cancels its other load.
	 */
	private static boolean cancelPotentialWork(String path, ImageView imageView) {
		LoadTask task = getLoadTask(imageView);
		if (task != null) {
			// The same path keeps the load already running.
			if (path.equals(task.path)) {
				return false;
			}
			task.cancel(true);
		}
		return true;
	}

	private static LoadTask getLoadTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				// Null once the task has been collected.
				return ((AsyncDrawable) drawable).taskReference.get();
			}
		}
		return null;
	}

	/**
	 * The placeholder shown while loading; it tells which task the view is waiting for.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so that a placeholder kept by a view does not keep a finished task alive.
		 */
		final WeakReference<LoadTask> taskReference;

		AsyncDrawable(Resources res, Bitmap bitmap, LoadTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<LoadTask>(task);
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
		final String path;
		/**
		 * Weak, so that a running task does not keep the view, or its Activity, alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		LoadTask(String path, ImageView imageView) {
			this.path = path;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			synchronized (pauseWorkLock) {
				// Waits until unpaused or cancelled. cancel(true) interrupts the wait, and the
				// loop checks isCancelled again.
				while (pauseWork && !isCancelled()) {
					try {
						pauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// Does no work when the view was collected or now waits for another load.
			if (isCancelled() || exitTasksEarly || getAttachedImageView() == null) {
				return null;
			}
			BitmapDrawable drawable = null;
			if (imageCache != null) {
				// Tries the disk cache before decoding. ImageCache's disk read waits until
				// initDiskCache has run.
				Bitmap bitmap = imageCache.getBitmapFromDisk(path);
				if (bitmap != null) {
					drawable = new BitmapDrawable(resources, bitmap);
				}
			}
			// Checked again because the disk read may have taken a while.
			if (drawable == null && !isCancelled() && !exitTasksEarly) {
				drawable = decode(path);
			}
			if (drawable != null && imageCache != null) {
				// Stored even if the view has moved on by now, so the next request for this path
				// is a memory hit.
				imageCache.addBitmapToCache(path, drawable);
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable drawable) {
			// After setExitTasksEarly(true), no result is shown.
			if (isCancelled() || exitTasksEarly) {
				return;
			}
			ImageView imageView = getAttachedImageView();
			if (drawable != null && imageView != null) {
				imageView.setImageDrawable(drawable);
			}
		}

		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			// The view counts only while its placeholder still points to this task. Once it shows
			// a cached image or another load, the result is dropped.
			return imageView != null && getLoadTask(imageView) == this ? imageView : null;
		}
	}
}
