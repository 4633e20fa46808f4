package com.torsazo.companion.appstore;

import android.content.Intent;

/**
 * How the store's controller drives the screen that is resumed: it starts the next screen
 * through it.
 */
public interface ActivityIntentHandler {
    void startActivity(Intent intent);
}
