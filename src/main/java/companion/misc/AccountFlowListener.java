package companion.misc;

import android.os.Bundle;

/**
 * The sign-in host (AccountHomeActivity) as its pages see it: onNavigate shows the page of a key
 * (key_welcome, key_login, key_sign_up, key_reset_password) with its arguments; onFlowFinished
 * ends a step of the flow. The pages call the other names.
 */
public interface AccountFlowListener {

    void onNavigate(String key, Bundle args);

    void onFlowFinished();

    default void switchTo(String key, Bundle args) {
        onNavigate(key, args);
    }

    default void switchFragment(String key, Bundle args) {
        onNavigate(key, args);
    }

    default void finishWelcome() {
        onFlowFinished();
    }
}
