/*
 * Gzips and gunzips byte arrays entirely in memory, copying through a 1024-byte buffer. Both
 * directions report failure by printing the stack trace and returning null instead of throwing, so
 * callers must check for null.
 */
package companion.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipUtils2 {
    // 使用默认编码将字符串转换为byte[]并进行压缩
    public static byte[] compress(String str) {
        // Encodes with the platform default charset, so the bytes, and therefore the compressed
        // output, can differ between devices with different defaults.
        return compress(str.getBytes());
    }

    // 压缩byte[]数据
    public static byte[] compress(byte[] data) {
        byte[] output = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(baos);
            byte[] buf = new byte[1024];
            int num;
            while ((num = bais.read(buf)) != -1) {
                gzip.write(buf, 0, num);
            }
            // Closing the gzip stream writes the trailer into baos; reading baos before this step
            // would give an incomplete stream.
            gzip.close();
            output = baos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return output;
    }

    // 解压缩byte[]数据
    public static byte[] decompress(byte[] data) {

        // Null or empty input returns null without trying to read a gzip header.
        if(data == null || data.length ==0){
            return null;
        }

        byte[] output = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            try (GZIPInputStream gzip = new GZIPInputStream(bais)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int num;
                while ((num = gzip.read(buf)) != -1) {
                    baos.write(buf, 0, num);
                }
                baos.close();
                output = baos.toByteArray();
            }

        } catch (Exception e) {
            // Because Exception is caught, a malformed or truncated gzip stream also ends in null.
            e.printStackTrace();
        }

        return output;
    }
}
