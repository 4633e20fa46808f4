package com.torsazo.log.crash;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Supports creating the crash directory, writing report files, and listing and reading them back.
 * Problems are reported through negative status codes or null rather than thrown exceptions.
 */
class FileHelper {
    /**
     * Success is zero and each failure code is a distinct negative number, so callers compare
     * results against ST_SUCCESS.
     */
    public static final int ST_SUCCESS = 0;
    public static final int ST_CREATE_FAILED = -2334;
    public static final int ST_MEDIA_NOT_MOUNTED = -2333;
    public static final int ST_FILE_NOT_FOUND = -2335;
    public static final int ST_IOEXCEPTION = -2336;
    public static final int ST_UNKOWN_ERR = -2337;

    public static int ensureDictionaryExist(String dirPath) {
        // The directory is only attempted when external storage reports itself as emulated.
        // Otherwise ST_MEDIA_NOT_MOUNTED is returned and the path is left untouched.
        if (!Environment.isExternalStorageEmulated()) {
            return ST_MEDIA_NOT_MOUNTED;
        } else {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    // mkdirs also returns false when the directory appeared in the meantime, so
                    // isDirectory decides whether the call really failed.
                    if (!dir.isDirectory()) {
                        return ST_CREATE_FAILED;
                    }
                }
            }
        }
        return ST_SUCCESS;
    }

    public static int write(String path, String content) {
        int result = ST_SUCCESS;
        FileOutputStream fos = null;
        try {
            // FileOutputStream opens in overwrite mode, so any existing file at the path is
            // truncated. getBytes encodes with the platform default charset.
            fos = new FileOutputStream(path);
            fos.write(content.getBytes());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            result = ST_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = ST_IOEXCEPTION;
        } catch (Exception e) {
            // Any other exception maps to ST_UNKOWN_ERR, for example the NullPointerException from
            // a null content string.
            result = ST_UNKOWN_ERR;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // already closed or unclosable; status is already set
                }
            }
        }
        return result;
    }

    public static File[] getAllFileUnder(String path) {
        File dir = new File(path);
        // Returns null when the path is not a listable directory. Otherwise the array has no
        // guaranteed order.
        return dir.listFiles();
    }

    public static String read(File file) {
        if (file.isDirectory()) {
            return null;
        }
        StringBuilder shellOut = new StringBuilder();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            if (inputStream != null) {
                BufferedReader bufferReader = new BufferedReader(
                        new InputStreamReader(inputStream));
                String tmp;
                // readLine strips line terminators and each line gets "\n" back. As a result,
                // "\r\n" files come out with plain "\n" and the text always ends in "\n".
                while ((tmp = bufferReader.readLine()) != null) {
                    shellOut.append(tmp);
                    shellOut.append("\n");
                }
                inputStream.close();
                // An empty file yields null, just like a missing or unreadable one, so callers
                // cannot tell these cases apart.
                return (shellOut.toString().isEmpty() ? null
                        : shellOut.toString());
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // already closed or unclosable
                }
            }
        }
        return null;
    }
}
