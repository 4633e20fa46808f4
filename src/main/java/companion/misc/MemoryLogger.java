/*
 * Builds one log line describing process memory when logging is enabled, grouped into dalvik,
 * native and, on KitKat and later, total sections, and writes it through LogManager2.logMessage.
 * Debug.MemoryInfo fields are printed as reported, in kilobytes. Runtime and native heap sizes are
 * reported in bytes and converted to megabytes.
 */
package companion.misc;

import android.os.Build;
import android.os.Debug;

public class MemoryLogger {

    /**
     * When logging is off, even the getMemoryInfo call is skipped.
     */
    public static void log() {
        if (LogManager2.isLoggable()) {
            StringBuilder stringBuilder = new StringBuilder();
            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memoryInfo);
            stringBuilder.append("MemoryInfo{");
            stringBuilder.append("dalvik{");
            // Pss and dirty fields are raw kilobyte counts and are printed without conversion.
            stringBuilder.append("dalvikPss:").append(memoryInfo.dalvikPss).append(",");
            stringBuilder.append("dalvikPrivateDirty:").append(memoryInfo.dalvikPrivateDirty).append(",");
            stringBuilder.append("dalvikSharedDirty:").append(memoryInfo.dalvikSharedDirty).append(",");
            // Runtime values are bytes, so they pass through formatMegabytes.
            stringBuilder.append("maxMemory:").append(formatMegabytes(Runtime.getRuntime().maxMemory())).append(",");
            stringBuilder.append("freeMemory:").append(formatMegabytes(Runtime.getRuntime().freeMemory())).append(",");
            stringBuilder.append("totalMemory:").append(formatMegabytes(Runtime.getRuntime().totalMemory())).append(",");
            stringBuilder.append("}");
            stringBuilder.append(", native{");
            stringBuilder.append("nativePss:").append(memoryInfo.nativePss).append(",");
            stringBuilder.append("nativePrivateDirty:").append(memoryInfo.nativePrivateDirty).append(",");
            stringBuilder.append("nativeSharedDirty:").append(memoryInfo.nativeSharedDirty).append(",");
            stringBuilder.append("nativeHeapSize:").append(formatMegabytes(Debug.getNativeHeapSize())).append(",");
            stringBuilder.append("nativeHeapAllocatedSize:").append(formatMegabytes(Debug.getNativeHeapAllocatedSize())).append(",");
            stringBuilder.append("nativeHeapFreeSize:").append(formatMegabytes(Debug.getNativeHeapFreeSize())).append(",");
            stringBuilder.append("}");

            // The getTotal methods need API 19, so older devices get no total section.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                stringBuilder.append(", total{");
                // Totals are in kilobytes, so multiplying by 1024L gives bytes in long arithmetic
                // first; for example, 2048 kB becomes 2097152 bytes and prints as "2.0M".
                stringBuilder.append("totalPrivateClean:").append(formatMegabytes(memoryInfo.getTotalPrivateClean() * 1024L)).append(",");
                stringBuilder.append("totalPrivateDirty:").append(formatMegabytes(memoryInfo.getTotalPrivateDirty() * 1024L)).append(",");
                stringBuilder.append("totalPss:").append(formatMegabytes(memoryInfo.getTotalPss() * 1024L)).append(",");
                stringBuilder.append("totalSharedClean:").append(formatMegabytes(memoryInfo.getTotalSharedClean() * 1024L)).append(",");
                stringBuilder.append("totalSharedDirty:").append(formatMegabytes(memoryInfo.getTotalSharedDirty() * 1024L)).append(",");
                stringBuilder.append("totalSwappablePss:").append(formatMegabytes(memoryInfo.getTotalSwappablePss() * 1024L)).append(",");
                stringBuilder.append("}");
            }
            stringBuilder.append("}");
            LogManager2.logMessage(stringBuilder.toString());
        }
    }

    private static String formatMegabytes(long bytes) {
        // Double division keeps fractions: 1572864 bytes prints as "1.5M".
        return bytes / 1024.0 / 1024.0 + "M";
    }
}
