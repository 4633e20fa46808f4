/*
 * Shows the step where the user draws a lock pattern on the watch, and waits for the watch to
 * report it done. A TorsazoApiClient connects on onStart; once connected, this fragment registers
 * as a message listener, and onStop removes the listener and disconnects. A
 * "/setup/msg_done_set_password" message switches the page to its success state on the UI thread
 * and also marks the preceding SecretCreateFragment as done. Either exit removes this page from
 * the adapter after sliding past it, so the pager never returns to it.
 */
package com.torsazo.wear.companion.setup.settings.secret;

import android.app.Fragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.R;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;

import java.util.List;

import companion.misc.LogManager2;
import companion.misc.MessageApi;
import companion.misc.MessageEvent;
import companion.misc.SettingsStore;

/**
 * 设置界面，图形解锁，滑动设置锁
 */

public class SecretDrawFragment extends Fragment implements View.OnClickListener, TorsazoApiClient.ConnectionCallbacks,
        TorsazoApiClient.OnConnectionFailedListener, MessageApi.MessageListener {
    private static final String TAG = "SecretDrawFragment";

    private TextView mCancelTv;
    private Button mConfirmBtn;
    private TextView mContentTv;
    private ImageView mWatchImg;

    /**
     * Built in onViewCreated, so onStart's connect relies on the view having been created first.
     */
    private TorsazoApiClient mClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_secret_draw, null);
        // The page starts at 30% opacity.
        view.setAlpha(0.3f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCancelTv = (TextView) view.findViewById(R.id.cancel);
        TextPaint cancelTvPaint = mCancelTv.getPaint();
        cancelTvPaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mCancelTv.setOnClickListener(this);

        mConfirmBtn = (Button) view.findViewById(R.id.confirm_btn);
        mConfirmBtn.setOnClickListener(this);

        // Stays disabled until the watch reports the lock is set; only setSecretOk enables it.
        mConfirmBtn.setEnabled(false);

        mContentTv = (TextView) view.findViewById(R.id.content);
        mWatchImg = (ImageView) view.findViewById(R.id.screen_img);

        mClient = new TorsazoApiClient.Builder(getActivity()).addApi(SettingsStore.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        mClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removes the listener before disconnecting, the reverse of the order used when it was
        // added.
        SettingsStore.MESSAGE_API.removeListener(mClient, this);

        mClient.disconnect();
    }

    /**
     * Updates this page to its success state and enables confirm. It then looks at the page just
     * before this one and, if that is a SecretCreateFragment, marks it done too, so going back
     * shows the locked state there.
     */
    public void setSecretOk() {
        mCancelTv.setVisibility(View.GONE);
        mContentTv.setText(R.string.secret_draw_success);
        mWatchImg.setImageResource(R.drawable.password_screen_succeed);
        mConfirmBtn.setBackgroundResource(R.drawable.btn_blue_solid_rect_oval_selector);
        mConfirmBtn.setEnabled(true);

        SettingsFragment parentFragment = (SettingsFragment) getParentFragment();
        SettingsFragment.FragmentAdapter adapter = parentFragment.getFragmentAdapter();
        int currentItem = parentFragment.getViewPager().getCurrentItem();
        // Guards the index so the lookup runs only when a previous page exists within the
        // adapter's range.
        if (currentItem - 1 >= 0 && currentItem - 1 < adapter.getCount()) {
            Fragment fragment = adapter.getItem(currentItem - 1);
            if (fragment instanceof SecretCreateFragment) {
                SecretCreateFragment createFragment = (SecretCreateFragment) fragment;
                createFragment.setSecretOk();
            }
        }
    }

    /**
     * Slides to the next page, then removes this page from the list. The page that was at
     * currentItem+1 now sits at currentItem, so setting currentItem without animation keeps it on
     * screen. For example, with this page at 3 and sync-ready at 4, the pager animates to 4, index
     * 3 is removed, and the pager is set to 3, which is now sync-ready. It also tells the watch to
     * cancel its lock setup.
     */
    private void skip() {
        SettingsFragment parentFragment = (SettingsFragment) getParentFragment();
        CustomViewPager viewPager = parentFragment.getViewPager();
        int currentItem = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentItem + 1, true);

        SettingsFragment.FragmentAdapter adapter = parentFragment.getFragmentAdapter();
        List<Fragment> list = adapter.getData();
        list.remove(currentItem);
        adapter.setData(list);

        viewPager.setCurrentItem(currentItem);

        TransmitionClient.getInstance().sendMessage("/setup/msg_cancel_set_password", "default");
        LogManager2.logMessage(TAG, "send to wear :" + "/setup/msg_cancel_set_password");
    }

    /**
     * Uses the same slide-then-remove steps as skip but sends nothing to the watch, since the lock
     * is already set.
     */
    private void confirm() {
        SettingsFragment parentFragment = (SettingsFragment) getParentFragment();
        CustomViewPager viewPager = parentFragment.getViewPager();
        int currentItem = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentItem + 1, true);

        SettingsFragment.FragmentAdapter adapter = parentFragment.getFragmentAdapter();
        List<Fragment> list = adapter.getData();
        list.remove(currentItem);
        adapter.setData(list);

        viewPager.setCurrentItem(currentItem);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                skip();
                break;
            case R.id.confirm_btn:
                confirm();
                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Listens for watch messages only while connected; the listener is removed again in
        // onStop.
        SettingsStore.MESSAGE_API.addListener(mClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        String path = event.getPath();
        if ("/setup/msg_done_set_password".equals(path)) {
            LogManager2.logMessage(TAG, "received message :" + "/setup/msg_done_set_password");

            // The message callback is not assumed to run on the UI thread, so the view changes are
            // posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSecretOk();
                }
            });
        }
    }
}
