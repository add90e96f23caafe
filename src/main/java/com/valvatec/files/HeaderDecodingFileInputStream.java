/*
 * Reads a file whose first 64 bytes are replaced by a header that FileVault.readDecryptedHeader
 * returns for the given password. Every later byte comes from the file unchanged. Both read paths
 * share headerBytesRead, so the override works across mixed single-byte and array reads from the
 * start.
 */
package com.valvatec.files;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class HeaderDecodingFileInputStream extends FileInputStream {

	/**
	 * Counts bytes returned so far; it matches the file offset only while the stream is read in
	 * order through these methods.
	 */
	int headerBytesRead = 0;
	private byte[] header;

	public HeaderDecodingFileInputStream(String filePath, String password)
			throws FileNotFoundException {
		super(filePath);
		header = FileVault.readDecryptedHeader(filePath, password);
	}

	@Override
	public int read() throws IOException {
		int result = super.read();
		headerBytesRead++;
		// the first 64 bytes come from the decrypted header
		return headerBytesRead <= 64 ? (header[headerBytesRead - 1] & 0xFF)
				: result;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int result = super.read(buffer, offset, length);
		if (headerBytesRead <= 64) {
			// Copies only the part of this chunk that falls in the header. Reading 40 and then 100
			// bytes copies header[0..39] and then header[40..63].
			final int remainHeaderBytes = 64 - headerBytesRead;
			final int remain = remainHeaderBytes > result ? result
					: remainHeaderBytes;
			for (int i = 0; i < remain; i++) {
				buffer[i + offset] = header[headerBytesRead + i];
			}
			headerBytesRead += result;
		}

		return result;
	}

}
