package companion.misc;

/**
 * Answers a detail of a recognition result by method name (OfflineQueryAnalyzer.DetailMethods).
 */
public interface DetailProvider {
    Object getDetail(String methodName);
}
