package com.torsazo.wear.companion.setup.qr;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.torsazo.companion.R;

/**
 * Told when an overseas watch of the old line (its code carries no version) is scanned: this app
 * does not pair it; "download" opens the page of the app that does, "close" closes. The callback
 * hears every way the dialog goes.
 */
public class OverSeaOldversionDialog extends DialogFragment implements View.OnClickListener {

    public interface OnDissMissCallback {
        void onDisMiss();
    }

    private OnDissMissCallback mCallback;

    public void setCallabck(OnDissMissCallback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_oversea_old_version, container, false);
        view.findViewById(R.id.old_version_download_btn).setOnClickListener(this);
        view.findViewById(R.id.old_version_close_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.old_version_download_btn) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.oversea_old_version_download_url))));
        }
        dissMissDialog();
    }

    public void dissMissDialog() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCallback != null) {
            mCallback.onDisMiss();
        }
    }
}
