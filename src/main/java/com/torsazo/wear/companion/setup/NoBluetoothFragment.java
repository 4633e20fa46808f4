/*
 * Shows a fixed no-Bluetooth layout and has no state or behaviour of its own.
 */
package com.torsazo.wear.companion.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;

/**
 * Shows the no-Bluetooth info layout.
 */
public class NoBluetoothFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_no_bluetooth,
                container, false);
    }

}
