/*
 * Builds thumbnails for media items and moves thumbnail files into place on a fixed pool of worker
 * threads sized by CommonUtils.getCpuCount(). On success it sends every registered Handler a
 * message whose what is 300 and whose obj is the item. Both enqueue methods and both task types
 * share the pending set under the loader's monitor. An item that is already queued or running for
 * either job is not queued again until its task reaches the end of run. Handler.sendMessage posts
 * to each Handler's own thread, so listeners receive results away from the worker thread.
 */
package com.valvatec.files;

import android.os.Handler;
import android.os.Message;

import com.valvatec.model.MediaItem;
import com.valvatec.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FileCacheLoader {
	private static FileCacheLoader instance;
	private ExecutorService executor;
	private MediaThumbnails thumbnails;
	/**
	 * Items with a queued or running task. HashSet lookups use MediaItem's equals and hashCode, so
	 * distinct objects that compare equal count as one entry.
	 */
	private Set<MediaItem> pending;
	private List<Handler> listeners;
	private int thumbWidth;
	private int thumbHeight;

	/**
	 * Only the first call's thumbnails, width and height are used; later calls return the same
	 * loader and ignore their arguments.
	 */
	public synchronized static FileCacheLoader getInstance(
			MediaThumbnails thumbnails, int width, int height) {
		if (instance == null) {
			instance = new FileCacheLoader(thumbnails, width, height);
		}
		return instance;
	}

	private FileCacheLoader(MediaThumbnails thumbnails, int width, int height) {
		this.thumbnails = thumbnails;
		thumbWidth = width;
		thumbHeight = height;
		listeners = new ArrayList<Handler>();
		pending = new HashSet<MediaItem>();
		executor = Executors.newFixedThreadPool(CommonUtils.getCpuCount());
	}

	/**
	 * Null is ignored. Because enqueueCopy shares the pending set, a load request for an item
	 * whose copy is still pending is dropped, and the reverse also holds.
	 */
	public synchronized void enqueueLoad(MediaItem mediaItem) {
		if (mediaItem == null) {
			return;
		}
		if (!pending.contains(mediaItem)) {
			pending.add(mediaItem);
			executor.execute(new LoadTask(mediaItem));
		}
	}

	public synchronized void enqueueCopy(MediaItem mediaItem) {
		if (mediaItem == null) {
			return;
		}
		if (!pending.contains(mediaItem)) {
			pending.add(mediaItem);
			executor.execute(new FileCopyTask(mediaItem));
		}
	}

	final class LoadTask implements Runnable {
		private MediaItem item;
		/**
		 * Starts as false and is passed as the last argument of createPhotoThumbnail.
		 */
		private boolean flag;

		public LoadTask(MediaItem item) {
			this.item = item;
			this.flag = false;
		}

		@Override
		public final void run() {
			boolean temp;
			// Only type 1 (photo) and 2 (video) do any work. The cache key is type + "_" + deviceId,
			// e.g. type 2 and deviceId 5 give "2_5".
			switch (item.type) {
			case 1:
				temp = thumbnails.createPhotoThumbnail(item.path, item.type
						+ "_" + item.deviceId, thumbWidth, thumbHeight, flag);
				// Listeners are told only on success, but a failed thumbnail still clears the item
				// from pending below.
				if (temp) {
					if (listeners != null && listeners.size() > 0) {
						for (Handler l : listeners) {
							if (l != null) {
								Message m = new Message();
								m.what = 300;
								m.obj = item;
								l.sendMessage(m);
							}
						}
					}
				}
				break;
			case 2:
				temp = MediaThumbnails.createVideoThumbnail(item.path, item.type
						+ "_" + item.deviceId, thumbWidth, thumbHeight);
				if (temp) {
					if (listeners != null && listeners.size() > 0) {
						for (Handler l : listeners) {
							if (l != null) {
								Message m = new Message();
								m.what = 300;
								m.obj = item;
								l.sendMessage(m);
							}
						}
					}
				}
				break;
			default:
				break;
			}

			// Locks the loader itself, the same monitor the synchronized enqueue methods hold, so
			// this removal cannot interleave with their contains and add; after it the item can be
			// queued again.
			synchronized (FileCacheLoader.this) {
				pending.remove(item);
			}
		}
	}

	final class FileCopyTask implements Runnable {
		private MediaItem item;
		private boolean flag;

		public FileCopyTask(MediaItem item) {
			this.item = item;
			this.flag = false;
		}

		@Override
		public final void run() {
			// Uses the same type_deviceId key as LoadTask, under MediaThumbnails.thumbnailDir.
			File from = new File(MediaThumbnails.thumbnailDir, item.type + "_"
					+ item.deviceId);
			boolean temp = true;
			if (!from.exists()) {
				// item.thumbPath is the destination given to CommonUtils.moveFile. temp holds the
				// move's result and stays true when this branch is skipped.
				File to = new File(item.thumbPath);
				temp = CommonUtils.moveFile(from, to);
			}
			if (temp) {
				if (listeners != null && listeners.size() > 0) {
					for (Handler l : listeners) {
						if (l != null) {
							Message m = new Message();
							m.what = 300;
							m.obj = item;
							l.sendMessage(m);
						}
					}
				}
				if (flag) {
					try {
						switch (item.type) {
						case 1:
							break;
						case 2:
							break;
						default:
							break;
						}
					} catch (OutOfMemoryError err) {
						err.printStackTrace();
					}
				}
			}
			// The same removal as in LoadTask, reached whether or not the move succeeded.
			synchronized (FileCacheLoader.this) {
				pending.remove(item);
			}
		}
	}
}
