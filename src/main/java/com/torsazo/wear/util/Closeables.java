/*
 * Closes a Closeable, either rethrowing or logging a close-time IOException; a null argument does
 * nothing.
 */
package com.torsazo.wear.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
  private static final String TAG = "Closeables";

  public static void close(Closeable closeable, boolean rethrowIOException) throws IOException {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // When rethrowIOException is false, the failure is only logged as a warning, so callers
        // cannot tell the close failed.
        if (rethrowIOException) {
          throw e;
        } else {
          Log.w(TAG, "Don not thrown IOException while closing Closeable.", e);
        }
      }
    }
  }

  public static void closeQuietly(Closeable closeable) {
    try {
      // Passing true sends any IOException to the catch below, so this method never throws it and
      // only logs it.
      close(closeable, true);
    } catch (IOException e) {
      Log.w(TAG, "IOException not have been thrown.", e);
    }
  }
}
