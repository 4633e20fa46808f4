package com.torsazo.wear.companion.setup.qr;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.torsazo.companion.R;

/**
 * The pairing FAQ of the QR screen: what to do when the code cannot be scanned; "pair" offers the
 * pairing by Bluetooth scan instead, "close" closes it.
 */
public class PairFaqDialog extends Dialog implements View.OnClickListener {

    public interface Callback {
        void onClose();

        void onPair();
    }

    private Callback mCallback;

    public PairFaqDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pair_faq);
        findViewById(R.id.faq_close_btn).setOnClickListener(this);
        findViewById(R.id.faq_pair_btn).setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onClick(View v) {
        if (mCallback == null) {
            dismiss();
        } else if (v.getId() == R.id.faq_pair_btn) {
            mCallback.onPair();
        } else {
            mCallback.onClose();
        }
    }
}
