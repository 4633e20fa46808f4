package companion.misc;

/**
 * A caller's hook on an online recognition (RecognizerParams.onlineCallback).
 */
public interface OnlineCallback {
}
