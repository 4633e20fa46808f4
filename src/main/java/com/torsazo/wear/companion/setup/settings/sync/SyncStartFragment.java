/*
 * Runs the final setup page: it starts data and calendar sync, pushes the host activity's settings
 * to the watch as JSON, and waits for the watch to report completion. The message listener stays
 * registered with the shared TorsazoClient from onCreate until onDestroy, so the done message is
 * handled even before this page is shown. When "/setup/msg_done_sync" arrives, the page marks sync
 * done in preferences and in the parent SettingsFragment, then switches its views to the success
 * state. The confirm button then opens MainActivity and finishes the setup activity.
 */
package com.torsazo.wear.companion.setup.settings.sync;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.companion.MainActivity;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.health.companion.DataSyncService;
import com.torsazo.ticwear.apps.calendar.CalendarSyncIntentService;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;
import com.torsazo.wear.settings.SettingsInfo;

import companion.misc.AppPrefs;
import companion.misc.CoWatchUtils;
import companion.misc.LogManager2;
import companion.misc.MessageApi;
import companion.misc.MessageEvent;
import companion.misc.SettingsStore;

/**
 * 第三步，开始同步，Fragment
 */
public class SyncStartFragment extends Fragment implements View.OnClickListener, MessageApi.MessageListener {
    private static final String TAG = "SyncStartFragment";

    private Button mConfirmBtn;
    private Button mBackBtn;
    private TextView mSyncSuccessTv;
    private RelativeLayout mSyncDuringLayout;
    private ImageView mSyncImg;
    private TextView mSyncTitle;

    /**
     * Set from the paired watch id in onViewCreated, and used to pick the CoWatch variants of the
     * texts.
     */
    private boolean mIsCoWatch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_start, null);
        view.setAlpha(0.3f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackBtn = (Button) view.findViewById(R.id.back);
        mSyncTitle = (TextView)view.findViewById(R.id.title);
        mSyncDuringLayout = (RelativeLayout) view.findViewById(R.id.sync_during_desc);
        mConfirmBtn = (Button) view.findViewById(R.id.confirm_btn);
        mSyncSuccessTv = (TextView) view.findViewById(R.id.sync_success_desc);
        mSyncImg = (ImageView) view.findViewById(R.id.watchface_img);

        mBackBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);

        mIsCoWatch = CoWatchUtils.isCoWatch(AppPrefs.getPairedWatchId());
        if (mIsCoWatch) {
            TextView desc = (TextView) view.findViewById(R.id.sync_desc_title);
            desc.setText(R.string.cowatch_sync_during_third_title);
            mSyncSuccessTv.setText(R.string.cowatch_sync_success_content);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers in onCreate rather than onStart, so messages arrive even while the page is off
        // screen or its view is not yet created.
        SettingsStore.MESSAGE_API.addListener(TorsazoClient.getInstance(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SettingsStore.MESSAGE_API.removeListener(TorsazoClient.getInstance(), this);
    }

    /**
     * Called by SyncReadyFragment as the pager moves to this page. It assumes the host activity is
     * a ScanQrActivity; the cast fails otherwise.
     */
    public void startSync() {
        DataSyncService.start(getActivity());
        CalendarSyncIntentService.startSync(getActivity(), (ResultReceiver) null);

        SettingsInfo info = ((ScanQrActivity) getActivity()).getSettingsInfo();
        // The settings push is skipped when the activity holds no SettingsInfo, but the data and
        // calendar syncs have still been started.
        if (info != null) {
            String jsonSettingsInfo = JSON.toJSONString(info);
            SettingsStore.MESSAGE_API.sendMessage(TorsazoClient.getInstance(), "default", "/setup/msg_sync_settings", jsonSettingsInfo.getBytes()).setResultCallback(new ResultCallback<MessageApi.MessageResult>() {
                @Override
                public void onResult(MessageApi.MessageResult messageResult) {
                    // Results that arrive after the page is hidden are ignored, which also ends
                    // the retry loop.
                    if (!isVisible()) {
                        return;
                    }

                    // A null result or a failed status calls startSync again. That restarts the
                    // data and calendar syncs along with the settings push, and it repeats until a
                    // send succeeds or the page is no longer visible.
                    if (null == messageResult || !messageResult.getStatus().isSuccess()) {
                        LogManager2.logMessage(TAG, "sync settings backup fail, retry sync.");
                        startSync();
                    } else {
                        LogManager2.logMessage(TAG, "sync settings backup success." + messageResult);
                    }
                }
            });
        }
    }

    /**
     * Hides the back button and the in-progress text, and reveals the success text and the confirm
     * button that leaves setup.
     */
    public void setSyncSuccess() {
        if (mIsCoWatch) {
            mSyncTitle.setText(R.string.cowatch_sync_success_subtitle);
        } else {
            mSyncTitle.setText(R.string.sync_success_subtitle);
        }
        mSyncImg.setImageResource(R.drawable.sync_done_screen);

        mBackBtn.setVisibility(View.GONE);
        mSyncDuringLayout.setVisibility(View.GONE);
        mSyncSuccessTv.setVisibility(View.VISIBLE);

        mConfirmBtn.setVisibility(View.VISIBLE);
    }

    private void back() {
        SettingsFragment parentFragment = (SettingsFragment) getParentFragment();
        CustomViewPager viewPager = parentFragment.getViewPager();
        int currentItem = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentItem - 1, true);
    }

    /**
     * Starts MainActivity with CLEAR_TOP and NEW_TASK set, then finishes the setup activity.
     */
    private void confirm() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MainActivity.class);
        intent.putExtra("watch_paired", true); // 同步完成后,手表总是已绑定成功
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getActivity().finish();

        // remove carrier flag after setup has done
        if ("unicom".equals(AppPrefs.getCarrier())) {
            AppPrefs.setCarrierFlag(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                back();
                break;
            case R.id.confirm_btn:
                confirm();
                break;
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Records the finished sync in preferences and notifies the parent fragment directly on
        // the callback thread. Only the view changes are posted to the UI thread.
        if ("/setup/msg_done_sync".equals(messageEvent.getPath())) {
            LogManager2.logMessage(TAG, "received message :" + "/setup/msg_done_sync");
            AppPrefs.onSyncDone(getActivity());

            SettingsFragment parentFragment = (SettingsFragment) getParentFragment();
            parentFragment.setSyncDone();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSyncSuccess();
                }
            });
        }
    }
}
