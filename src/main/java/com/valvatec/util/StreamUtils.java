/*
 * Decompresses a gzip stream fully into a byte array, returning null for null input or any read or
 * format error.
 */
package com.valvatec.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class StreamUtils {

  private static boolean mDebug = false;

  public static byte[] gunzip(InputStream compressed) {
    GZIPInputStream gzipInputStream = null;
    ByteArrayOutputStream out = null;

    try {
      if (compressed != null) {
        //先gzip解压
        gzipInputStream = new GZIPInputStream(compressed);

        int bytesRead = 0;
        byte[] buffer = new byte[1024];

        out = new ByteArrayOutputStream();

        // Copies in 1 KB reads until end of stream, and the whole result is held in memory.
        while ((bytesRead = gzipInputStream.read(buffer, 0, buffer.length)) != -1) {
          out.write(buffer, 0, bytesRead);
        }

        out.flush();

        return out.toByteArray();
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (out != null) {
          out.close();
          out = null;
        }

        // Closing the gzip wrapper also closes the compressed stream passed in, so callers cannot
        // reuse it afterwards.
        if (gzipInputStream != null) {
          gzipInputStream.close();
          gzipInputStream = null;
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return null;
  }
}
