package companion.misc;

/**
 * A caller's hook on an offline recognition (RecognizerParams.offlineCallback).
 */
public interface OfflineCallback {
}
