package com.torsazo.companion.appstore;

/**
 * Opens the keyboard on the search box.
 */
class ShowKeyboardRunnable implements Runnable {
    private final AppSearchActivity activity;

    ShowKeyboardRunnable(AppSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AppSearchActivity.showKeyboard(activity.searchInput);
    }
}
