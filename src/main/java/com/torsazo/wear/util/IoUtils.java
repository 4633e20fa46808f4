/*
 * Copies bytes between files and streams in 1024-byte chunks, with an overload that writes each
 * chunk to several output streams.
 */
package com.torsazo.wear.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class IoUtils {
  public static void copyFile(File src, File dest) throws IOException {
    FileInputStream srcStream = null;
    FileOutputStream destStream = null;
    // copyStreams closes neither stream, so both are closed here in finally, source first, even if
    // the copy throws.
    try {
        srcStream = new FileInputStream(src);
        destStream = new FileOutputStream(dest);
        copyStreams(srcStream, destStream);
    } finally {
        if (srcStream != null) {
          srcStream.close();
        }
        if (destStream != null) {
          destStream.close();
        }
    }
  }

  public static void copyStreams(InputStream srcStream, OutputStream destStream)
          throws IOException {
    byte[] buffer = new byte[1024];
    int bytesRead;
    // read fills at most 1024 bytes and only bytesRead are written; a 2500-byte source gives
    // writes of 1024, 1024 and 452.
    while ((bytesRead = srcStream.read(buffer)) != -1) {
      destStream.write(buffer, 0, bytesRead);
    }
  }
    public static void copyStreams(InputStream srcStream, List<OutputStream> destStream)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = srcStream.read(buffer)) != -1) {
            // Every stream gets a chunk, in list order, before the next read; an empty list just
            // drains the source.
            for(OutputStream stream: destStream){
                stream.write(buffer, 0, bytesRead);
            }
        }
    }

  /**
   * Does nothing on null and discards any IOException without logging.
   */
  public static void closeQuietly(Closeable c) {
    try {
      if (c != null) {
        c.close();
      }
    } catch (IOException ignored) {
    }
  }
}
