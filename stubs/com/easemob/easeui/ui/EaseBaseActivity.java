package com.easemob.easeui.ui;

import android.support.v4.app.FragmentActivity;

/**
 * Stands in for the vendor chat UI kit's EaseBaseActivity: the support FragmentActivity that the
 * kit's chat screens are built on.
 */
public class EaseBaseActivity extends FragmentActivity {
}
