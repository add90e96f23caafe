package com.valvatec.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.valvatec.files.FileVault;
import com.valvatec.files.MediaThumbnails;
import com.valvatec.util.Logger2;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * 图片缓存
 *
 */
public final class ImageCache {

	public final static class CacheConfig {
		public static float memCachePercent = 0.05f;

		/**
		 * memCacheSize is in KB, while diskCacheSize is in bytes: 5120 KB versus 50 MB.
		 */
		public int memCacheSize = 1024 * 5; // 缓存大小(KB)
		public int diskCacheSize = 1024 * 1024 * 50; // 缓存大小(B)
		public Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
		public int compressQuality = 100;

		public boolean memCacheEnabled = true;
		/**
		 * Disk caching is off by default, so every disk path below does nothing unless this is
		 * set.
		 */
		public boolean diskCacheEnabled = false;

		public boolean initOnCreate = false;
		public boolean clearOnStart = false;

		public File diskCacheDir;

		public CacheConfig(Context context, String uniqueName) {
			super();

			diskCacheDir = getDiskCacheDir(context, uniqueName);
		}

		/**
		 * For example, 0.1 with 64 MB of max memory gives 67,108,864 × 0.1 / 1024 ≈ 6554 KB.
		 */
		public final void setMemCacheSizePercent(float percent) {
			if (percent < 0.05f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - "
						+ "percent must be between 0.05 and 0.8 (inclusive)");
			}

			memCacheSize = Math.round(percent
					* Runtime.getRuntime().maxMemory() / 1024);
		}

	}

	private final static Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT;
	static {
		DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
	}

	private android.support.v4.util.LruCache<String, BitmapDrawable> memoryCache;
	private DiskCache diskCache;

	private final Object lock = new Object();
	/**
	 * Starts true so disk readers block until initDiskCache has run at least once; with
	 * initOnCreate false, someone must call it explicitly.
	 */
	private boolean diskCacheLoading = true;

	private CacheConfig params;

	public static ImageCache create(CacheConfig params) {
		return new ImageCache(params);
	}

	/**
	 * Creating a new ImageCache object using the specified parameters.
	 *
	 * @param params
	 *            图片缓存配置
	 */
	private ImageCache(CacheConfig params) {
		super();

		this.params = params;

		if (this.params.memCacheEnabled) {
			memoryCache = new android.support.v4.util.LruCache<String, BitmapDrawable>(
					this.params.memCacheSize) {

				@Override
				protected void entryRemoved(boolean evicted, String key, final BitmapDrawable bitmap, BitmapDrawable newValue) {
					if (RecyclingBitmapDrawable.class.isInstance(bitmap)) {
						((RecyclingBitmapDrawable) bitmap)
								.setCached(false);
					}
				}

				// Returns the size in whole KB, never less than 1; a 100×100 ARGB_8888 bitmap is
				// 40,000 bytes, which gives 39.
				@Override
				protected int sizeOf(String key, BitmapDrawable value) {
					int bitmapSize = getBitmapSize((BitmapDrawable) value) / 1024;
					return bitmapSize == 0 ? 1 : bitmapSize;
				}

			};
		}

		if (params.initOnCreate) {
			initDiskCache();
		}

	}

	public final void initDiskCache() {
		synchronized (lock) {
			if (diskCache == null || diskCache.isClosed()) {
				File cacheDir = params.diskCacheDir;
				if (params.diskCacheEnabled && cacheDir != null) {
					if (!cacheDir.exists()) {
						cacheDir.mkdirs();
					}
					// Opens only when free space exceeds the full cache size; otherwise diskCache
					// stays null and disk reads return null.
					if (getUsableSpace(cacheDir) > params.diskCacheSize) {
						try {
							diskCache = DiskCache.open(cacheDir,
									params.diskCacheSize);
						} catch (final IOException e) {
							// Clearing the directory keeps later initDiskCache calls from retrying
							// the failed open.
							params.diskCacheDir = null;
							Logger2.e("ImageCache", "initDiskCache - " + e);
						}
					}
				}
			}
			// Runs on every path, including disabled, short of space or a failed open, so waiting
			// readers are always released.
			diskCacheLoading = false;
			lock.notifyAll();
		}
	}

	/**
	 * 向缓存添加Bitmap
	 *
	 * @param data
	 *            Unique identifier for the bitmap to store
	 * @param value
	 *            The bitmap drawable to store
	 */
	public final void addBitmapToCache(String data, BitmapDrawable value) {
		if (data == null || value == null) {
			return;
		}

		// 内存缓存
		if (memoryCache != null) {
			// The drawable is flagged as cached before it enters the memory cache.
			if (RecyclingBitmapDrawable.class.isInstance(value)) {
				((RecyclingBitmapDrawable) value).setCached(true);
			}
			memoryCache.put(data, value);
		}

		// 磁盘缓存
		if (params.diskCacheEnabled) {
			synchronized (lock) {
				if (diskCache != null) {
					final String key = hashKeyForDisk(data);
					OutputStream out = null;
					try {
						DiskCache.Snapshot snapshot = diskCache.get(key);
						// An existing entry is never overwritten; its stream is only closed.
						if (snapshot == null) {
							DiskCache.Editor editor = diskCache.edit(key);
							if (editor != null) {
								out = editor.newOutputStream();
								value.getBitmap().compress(
										params.compressFormat,
										params.compressQuality, out);
								editor.commit();
								out.close();
							}
						} else {
							snapshot.getInputStream().close();
						}
					} catch (final IOException e) {
						Logger2.e("ImageCache", "addBitmapToCache - " + e);
					} catch (Exception e) {
						Logger2.e("ImageCache", "addBitmapToCache - " + e);
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e) {
						}
					}
				}
			}
		}

	}

	/**
	 * 从内存缓存中读取图片
	 *
	 * @param data
	 *            Unique identifier for which item to get
	 * @return The bitmap drawable if found in cache, null otherwise
	 */
	public final BitmapDrawable getFromMemory(String data) {
		return memoryCache != null ? memoryCache.get(data) : null;
	}

	/**
	 * 从磁盘缓存中读取图片
	 *
	 * @param data
	 *            Unique identifier for which item to get
	 * @return The bitmap if found in disk cache, null otherwise
	 */
	public final Bitmap getBitmapFromDisk(String data) {
		Bitmap bitmap = null;

		final String key = hashKeyForDisk(data);

		synchronized (lock) {
			// An interrupt does not end the wait; the loop keeps waiting until loading is cleared.
			while (diskCacheLoading) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}

			if (diskCache != null) {
				InputStream inputStream = null;
				try {
					final DiskCache.Snapshot snapshot = diskCache.get(key);
					if (snapshot != null) {
						inputStream = snapshot.getInputStream();
						if (inputStream != null) {
							// This assumes the snapshot stream is a FileInputStream, or the cast
							// throws.
							final FileDescriptor fd = ((FileInputStream) inputStream)
									.getFD();

							final BitmapFactory.Options options = new BitmapFactory.Options();
							// The first pass reads only the dimensions so the sample size can be
							// chosen before the full decode.
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFileDescriptor(fd, null, options);

							options.inSampleSize = MediaThumbnails
									.calculateInSampleSize(options, 1024, 768);
							options.inJustDecodeBounds = false;

							bitmap = BitmapFactory
									.decodeFileDescriptor(fd, null, options);
						}
					}
				} catch (final IOException e) {
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * 从磁盘中清除指定图片
	 *
	 * @param keys
	 *            Unique identifiers for bitmaps to remove
	 */
	public final void removeFromDisk(ArrayList<String> keys) {
		synchronized (lock) {
			while (diskCacheLoading) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}

			if (diskCache != null) {
				try {
					for (String data : keys) {
						String key = hashKeyForDisk(data);
						diskCache.remove(key);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 清空所有BitMap缓存
	 */
	public final void clearCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}

		synchronized (lock) {
			if (diskCache != null && !diskCache.isClosed()) {
				// Disk readers block from here until initDiskCache below clears the flag.
				diskCacheLoading = true;
				try {
					diskCache.delete();
				} catch (final IOException e) {
					Logger2.e("ImageCache", "clearCache - " + e);
				}
				// Dropping the reference makes initDiskCache reopen the cache instead of keeping
				// the deleted one.
				diskCache = null;
				initDiskCache();
			}
		}
	}

	/**
	 * 刷新
	 */
	public final void flush() {
		synchronized (lock) {
			if (diskCache != null) {
				try {
					diskCache.flush();
				} catch (final IOException e) {
					Logger2.e("ImageCache", "flush - " + e);
				}
			}
		}
	}

	/**
	 * 关闭缓存
	 */
	public final void close2() {
		synchronized (lock) {
			if (diskCache != null) {
				try {
					if (!diskCache.isClosed()) {
						diskCache.close();
						// The reference is cleared only after a successful close.
						diskCache = null;
					}
				} catch (final IOException e) {
					Logger2.e("ImageCache", "close - " + e);
				}
			}
		}
	}

	/**
	 * Get a usable cache directory (external if available, internal otherwise).
	 *
	 * @param context
	 *            The context to use
	 * @param uniqueName
	 *            A unique directory name to append to the cache dir
	 * @return The cache dir
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		final String cachePath;
		// && binds tighter than ||, so this means mounted || (API 9+ && not removable).
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				|| Build.VERSION.SDK_INT >= 9
				&& !Environment.isExternalStorageRemovable()) {
			cachePath = FileVault.getVaultDir(context).getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}

		return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * A hashing method that changes a string (like a URL) into a hash suitable for using as a disk filename.
	 *
	 * @param key
	 * @return hash key
	 */
	private static String hashKeyForDisk(String key) {
		// The key must not be null. The result is 32 lowercase hex chars, with single digits
		// zero-padded, so 0x0A becomes "0a". If MD5 is missing, the decimal hashCode is used
		// instead, which may start with "-".
		String cacheKey;
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the same key can hash differently on
			// devices with other defaults.
			digest.update(key.getBytes());
			final byte[] bytes = digest.digest();
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				final String hex = Integer.toHexString(0xFF & bytes[i]);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			cacheKey = sb.toString();
		} catch (final NoSuchAlgorithmException e) {
			cacheKey = String.valueOf(key.hashCode());
		}
		return cacheKey;
	}

	/**
	 * Get the size in bytes of a bitmap in a BitmapDrawable.
	 *
	 * @param value
	 *            The bitmap drawable
	 * @return Size in bytes
	 */
	public static int getBitmapSize(BitmapDrawable value) {
		Bitmap bitmap = value.getBitmap();

		// Row bytes include any row padding, so this can exceed width × height × bytes per pixel.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Check how much usable space is available at a given path.
	 *
	 * @param path
	 *            The path to check
	 * @return The space available in bytes
	 */
	public static long getUsableSpace(File path) {
		long usableSpace;
		if (Build.VERSION.SDK_INT >= 9) {
			usableSpace = path.getUsableSpace();
		} else {
			final StatFs stats = new StatFs(path.getPath());
			// The casts to long prevent int overflow: 4096-byte blocks × 1,000,000 blocks is
			// 4,096,000,000, which is beyond the int range.
			usableSpace = (long) stats.getBlockSize()
					* (long) stats.getAvailableBlocks();
		}
		return usableSpace;
	}

}
