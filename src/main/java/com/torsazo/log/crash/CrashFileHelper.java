package com.torsazo.log.crash;

import java.io.File;

/**
 * Callback of CrashFileHandler's traversal of the crash report directory.
 */
public class CrashFileHelper {

    public interface OnReadListener {
        void onFound(File file);
    }
}
