/*
 * Shows the user's saved settings backup during setup and lets them apply it or go back. Once the
 * view exists it requests the backup through RestApiManager, and the reply puts the page into one
 * of four states (loading, retry, empty or backup found), each with its own confirm-button look
 * and label. A parsed SettingsInfo is kept in a field; confirm hands it to the hosting
 * ScanQrActivity and pages the parent SettingsFragment's pager forward, or goes back when there is
 * none.
 */
package com.torsazo.wear.companion.setup.settings.backup;

import android.app.Fragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;
import com.torsazo.wear.settings.SettingsInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import companion.misc.AccountManager;
import companion.misc.ApiRequest;
import companion.misc.JsonUtils;
import companion.misc.RestApiManager;

public class RestoreBackupFragment extends Fragment implements View.OnClickListener {

    private View mLoadingView;
    private View mRetryView;
    private View mBackupView;
    private TextView mEmptyTv;
    private TextView mDeviceNameTv;
    private TextView mTimeTv;
    private Button mConfirmBtn;

    /**
     * Assigned from each parsed reply. Its null or non-null value decides whether confirm moves
     * forward or back.
     */
    private SettingsInfo mSettingsInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restore_backup, null);
        view.setAlpha(0.3f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingView = view.findViewById(R.id.loading_layout);
        mRetryView = view.findViewById(R.id.retry_layout);
        mEmptyTv = (TextView) view.findViewById(R.id.empty_tv);
        mBackupView = view.findViewById(R.id.backup_layout);
        mDeviceNameTv = (TextView) view.findViewById(R.id.device_name);
        mTimeTv = (TextView) view.findViewById(R.id.backup_time);
        mConfirmBtn = (Button) view.findViewById(R.id.confirm_btn);

        TextView retryTv = (TextView) view.findViewById(R.id.retry_tv);
        retryTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        mRetryView.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);

        // Starts disabled so confirm cannot be pressed before the first load reports a result.
        changeConfirmBtn(false);

        loadBackup();
    }

    /**
     * Also called from the retry area, so each call resets the page to loading and sends a fresh
     * request with the current account session id.
     */
    private void loadBackup() {
        showLoadingView();

        BackupRequestBean backupRequestBean = new BackupRequestBean();
        String sessionId = AccountManager.getInstance(getActivity()).getSessionId();
        backupRequestBean.setSessionId(sessionId);

        RestApiManager.sendRequest(getActivity(), backupRequestBean, new ApiRequest.ApiCallback<BackupResponseBean>() {
            @Override
            public void onResponse(BackupResponseBean requestBean, boolean shouldHandle) {
                // Replies flagged not to be handled are dropped, as are replies that arrive while
                // the fragment is not visible, so a late reply never changes views of a page the
                // user has left.
                if (!shouldHandle) {
                    return;
                }
                if (!isVisible()) {
                    return;
                }
                // A missing result counts as a failed call and offers retry. A result with no
                // setting text, or text JsonUtils cannot turn into a SettingsInfo, means there is
                // nothing to restore.
                if (requestBean.result != null) {
                    if (requestBean.result.setting != null && !TextUtils.isEmpty(requestBean.result.setting.setting)) {
                        mSettingsInfo = JsonUtils.fromJson(requestBean.result.setting.setting, SettingsInfo.class);
                        if (mSettingsInfo != null) {
                            showBackupView(mSettingsInfo);
                        } else {
                            showEmptyView();
                        }
                    } else {
                        showEmptyView();
                    }
                } else {
                    showRetryView();
                }
            }

            @Override
            public void onError(VolleyError error, boolean shouldHandle) {
                if (!shouldHandle) {
                    return;
                }
                if (!isVisible()) {
                    return;
                }
                showRetryView();
            }
        });
    }

    /**
     * Each show method makes exactly one of the four areas visible and hides the rest; only the
     * loading state disables confirm.
     */
    private void showLoadingView() {
        changeConfirmBtn(false);
        mConfirmBtn.setText(getString(R.string.backup_btn_confirm));

        mLoadingView.setVisibility(View.VISIBLE);
        mRetryView.setVisibility(View.GONE);
        mEmptyTv.setVisibility(View.GONE);
        mBackupView.setVisibility(View.GONE);
    }

    /**
     * Confirm stays enabled but is labelled as back, since onClick goes back whenever
     * mSettingsInfo is null.
     */
    private void showEmptyView() {
        changeConfirmBtn(true);
        mConfirmBtn.setText(getString(R.string.backup_btn_back));

        mLoadingView.setVisibility(View.GONE);
        mRetryView.setVisibility(View.GONE);
        mEmptyTv.setVisibility(View.VISIBLE);
        mBackupView.setVisibility(View.GONE);
    }

    private void showRetryView() {
        changeConfirmBtn(true);
        mConfirmBtn.setText(getString(R.string.backup_btn_back));

        mLoadingView.setVisibility(View.GONE);
        mRetryView.setVisibility(View.VISIBLE);
        mEmptyTv.setVisibility(View.GONE);
        mBackupView.setVisibility(View.GONE);
    }

    private void showBackupView(SettingsInfo info) {
        changeConfirmBtn(true);
        mConfirmBtn.setText(getString(R.string.backup_btn_confirm));

        mLoadingView.setVisibility(View.GONE);
        mRetryView.setVisibility(View.GONE);
        mEmptyTv.setVisibility(View.GONE);
        mBackupView.setVisibility(View.VISIBLE);

        mDeviceNameTv.setText(info.deviceName);
        mTimeTv.setText(formatTime(info));
    }

    /**
     * Uses the backup's own date pattern when present, otherwise the string resource, and reads
     * info.time as milliseconds since the epoch. The backup_time label is joined directly to the
     * date, with no separator added here.
     */
    private String formatTime(SettingsInfo info) {
        String formatStr = TextUtils.isEmpty(info.dateFormat) ? getString(R.string.backup_time_date_format)
                        : info.dateFormat;
        SimpleDateFormat format = new SimpleDateFormat(formatStr);
        Date date = new Date(info.time);
        return getString(R.string.backup_time) + format.format(date);
    }

    /**
     * The background is swapped together with the enabled flag, so the button is grey while
     * disabled and uses the blue selector while enabled.
     */
    private void changeConfirmBtn(boolean enabled) {
        mConfirmBtn.setEnabled(enabled);
        if (enabled) {
            mConfirmBtn.setBackground(getResources().getDrawable(R.drawable.btn_blue_solid_rect_oval_selector));
        } else {
            mConfirmBtn.setBackground(getResources().getDrawable(R.drawable.solid_gray_rect_oval_btn_bg_normal));
        }
    }

    /**
     * Leaves this page and drops it and every later page from the adapter. With five pages and
     * this one at index 3, the pager animates to 2, indexes 4 then 3 are removed, the list is set
     * back, and the pager is set to 2 again after the data change.
     */
    private void back() {
        SettingsFragment settingsFragment = ((SettingsFragment) getParentFragment());
        CustomViewPager vp = settingsFragment.getViewPager();

        int index = vp.getCurrentItem();
        vp.setCurrentItem(index - 1, true);

        SettingsFragment.FragmentAdapter mFragmentAdapter = settingsFragment.getFragmentAdapter();

        List<Fragment> mFragmentList = mFragmentAdapter.getData();

        for (int i = mFragmentList.size() - 1; i >= index; i--) {
            mFragmentList.remove(i);
        }
        mFragmentAdapter.setData(mFragmentList);
        vp.setCurrentItem(index - 1);
    }

    private void next() {
        CustomViewPager vp = ((SettingsFragment) getParentFragment()).getViewPager();
        vp.setCurrentItem(vp.getCurrentItem() + 1, true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            back();
        } else if (id == R.id.confirm_btn) {
            // The backup goes to the activity before paging forward so the next page can read it;
            // the host must be a ScanQrActivity for this cast.
            if (mSettingsInfo != null) {
                ((ScanQrActivity) getActivity()).setSettingsInfo(mSettingsInfo);
                next();
            } else {
                back();
            }
        } else if (id == R.id.retry_layout) {
            loadBackup();
        }

    }
}
