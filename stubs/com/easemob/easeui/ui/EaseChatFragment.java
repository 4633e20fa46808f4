package com.easemob.easeui.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stands in for the vendor chat UI kit's EaseChatFragment: a plain chat page that shows the peer
 * named by its arguments ("userId") and closes its screen on Back.
 */
public class EaseChatFragment extends Fragment {
    public static final String EXTRA_USER_ID = "userId";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView peer = new TextView(inflater.getContext());
        peer.setText(getArguments() == null ? null : getArguments().getString(EXTRA_USER_ID));
        return peer;
    }

    public void onBackPressed() {
        getActivity().finish();
    }
}
