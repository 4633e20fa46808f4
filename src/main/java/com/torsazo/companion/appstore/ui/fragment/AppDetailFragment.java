package com.torsazo.companion.appstore.ui.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.torsazo.companion.appstore.AppDetailHost;
import com.torsazo.companion.appstore.entity.AppInfo;

/**
 * A page of the detail screen that shows the app: the host gets it on attach and hands it the app
 * when it is loaded (setApp) and again when it changes (updateApp).
 */
public abstract class AppDetailFragment extends Fragment {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppDetailHost) {
            ((AppDetailHost) context).onFragmentAttached(this);
        }
    }

    public abstract void setApp(AppInfo app);

    public abstract void updateApp(AppInfo app);
}
