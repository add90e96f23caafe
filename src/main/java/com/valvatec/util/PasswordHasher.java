/*
 * Produces lowercase hexadecimal MD5 digests of a string or a file's contents, returning null
 * instead of throwing when input is missing or hashing fails. The two hex helpers differ only in
 * style and give the same two characters per byte.
 */
package com.valvatec.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PasswordHasher {

	private static final String hexDigits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d",
		"e", "f" };

	private static String bytesToHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i];
			// Java bytes are signed, so adding 256 maps -1 to 255, which splits into 15 and 15 and
			// appends "ff".
			if (v < 0) {
				v += 256;
			}
			int d1 = v / 16;
			int d2 = v % 16;
			sb.append(hexDigits[d1] + hexDigits[d2]);
		}
		return sb.toString();
	}

	public static String md5(String s) {
		String result = null;
		if (!TextUtils.isEmpty(s)) {
			try {
				result = new String(s);
				MessageDigest md = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset, so the digest of non-ASCII text
				// depends on it.
				byte[] bytes = md.digest(result.getBytes());
				result = bytesToHex(bytes);
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	public static String md5(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		MessageDigest digest;
		FileInputStream in = null;
		byte buffer[] = new byte[8192];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			// Reads in 8 KB chunks so large files are hashed without loading them whole.
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return digestToHex(digest.digest());
		} catch (Exception e) {
			Logger.getLogger(PasswordHasher.class.getName()).log(Level.SEVERE, null, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Logger.getLogger(PasswordHasher.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
		return null;
	}
	
	private static String digestToHex(byte[] digest){
		char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] hexChars = new char[digest.length * 2];
        for (int j = 0; j < digest.length; j++) {
            // Masking with 0xFF gives 0 to 255; for example, 0x3c yields '3' from the high nibble
            // and 'c' from the low one.
            int v = digest[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }
}
