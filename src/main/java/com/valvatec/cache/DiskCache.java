/*
 * Keys are used directly as file names in one directory. Readers get an open stream on the
 * committed file. Writers go through an Editor that fills key.tmp, renames it into place and then
 * trims. Recency is the file's modification time, which get refreshes, and the closed flag makes
 * most calls throw afterwards.
 */
package com.valvatec.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * ImageCache's disk cache: one file per key in a directory. An entry is written to "key.tmp" and
 * appears on commit; once the files pass maxSize bytes the least recently used are deleted.
 */
final class DiskCache {
	private final File directory;
	private final long maxSize;
	private boolean closed;

	private DiskCache(File directory, long maxSize) {
		this.directory = directory;
		this.maxSize = maxSize;
	}

	static DiskCache open(File directory, long maxSize) throws IOException {
		// An existing plain file at this path makes mkdirs fail, so open throws.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("cannot create " + directory);
		}
		return new DiskCache(directory, maxSize);
	}

	/**
	 * Returns null when there is no committed entry for the key.
	 */
	synchronized Snapshot get(String key) throws IOException {
		checkNotClosed();
		File file = new File(directory, key);
		if (!file.isFile()) {
			return null;
		}
		// Refreshing the time is what marks the entry as recently used for trimToSize.
		file.setLastModified(System.currentTimeMillis());
		// The stream is opened here, and the cache never closes it.
		return new Snapshot(new FileInputStream(file));
	}

	synchronized Editor edit(String key) throws IOException {
		checkNotClosed();
		return new Editor(key);
	}

	synchronized boolean remove(String key) throws IOException {
		checkNotClosed();
		return new File(directory, key).delete();
	}

	/**
	 * Closes the cache and deletes every entry.
	 */
	synchronized void delete() throws IOException {
		// Closing first makes later calls throw. Every file in the directory is deleted, including
		// unfinished .tmp files.
		close();
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	synchronized void flush() throws IOException {
		checkNotClosed();
		trimToSize();
	}

	synchronized void close() throws IOException {
		closed = true;
	}

	synchronized boolean isClosed() {
		return closed;
	}

	private void checkNotClosed() throws IOException {
		if (closed) {
			throw new IOException("cache is closed");
		}
	}

	private synchronized void trimToSize() {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		// Files are deleted oldest first until the total fits, and .tmp files count too. With
		// maxSize 100 and sizes 30, 50 and 40 (120 bytes), only the 30-byte file is deleted,
		// leaving 90.
		for (int i = 0; size > maxSize && i < files.length; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}

	static final class Snapshot {
		private final FileInputStream in;

		Snapshot(FileInputStream in) {
			this.in = in;
		}

		InputStream getInputStream() {
			return in;
		}
	}

	final class Editor {
		private final String key;

		Editor(String key) {
			this.key = key;
		}

		OutputStream newOutputStream() throws IOException {
			return new FileOutputStream(new File(directory, key + ".tmp"));
		}

		void commit() throws IOException {
			// This fails and throws when newOutputStream was never used, since there is then no
			// .tmp file to rename.
			if (!new File(directory, key + ".tmp").renameTo(new File(directory, key))) {
				throw new IOException("cannot commit " + key);
			}
			trimToSize();
		}
	}
}
