/*
 * Runs the lock-screen step of the setup pager, where the user either asks the watch to set a
 * pattern lock or skips it. Both choices append the remaining setup pages to the parent
 * SettingsFragment's adapter and then slide the pager forward one page. Confirming also adds a
 * SecretDrawFragment and messages the watch. Once that draw page reports the lock as done, it
 * calls setSecretOk here, and the confirm button then follows the skip path.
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
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;
import com.torsazo.wear.companion.setup.settings.sync.SyncReadyFragment;
import com.torsazo.wear.companion.setup.settings.sync.SyncStartFragment;

import java.util.List;

import companion.misc.LogManager2;

/**
 * 设置界面，图形解锁，设置锁
 */
public class SecretCreateFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SecretCreateFragment";

    private Button mConfirmBtn;
    private TextView mSkipTv;
    private TextView mSubTitleTv;
    private TextView mContentTv;

    /**
     * Becomes true once the watch has reported the lock as set; after that the confirm button no
     * longer asks for another lock.
     */
    private boolean mSuccess = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_secret_create, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSkipTv = (TextView) view.findViewById(R.id.skip);
        TextPaint skipTextPaint = mSkipTv.getPaint();
        skipTextPaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);

        mSkipTv.setOnClickListener(this);

        mConfirmBtn = (Button) view.findViewById(R.id.confirm_btn);
        mConfirmBtn.setOnClickListener(this);

        view.findViewById(R.id.back).setOnClickListener(this);
        mSubTitleTv = (TextView) view.findViewById(R.id.lock_title);
        mContentTv = (TextView) view.findViewById(R.id.content);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the locked texts when the page resumes, so the success state shows again if
        // the page is shown after setSecretOk ran.
        if (mSuccess) {
            setSecretOk();
        }
    }

    /**
     * Called by SecretDrawFragment on the UI thread after the watch confirms the lock. It records
     * success and swaps the titles and button text, but it adds no pages itself.
     */
    public void setSecretOk() {
        mSuccess = true;
        mSkipTv.setVisibility(View.GONE);
        mSubTitleTv.setText(R.string.secret_create_locked_title);
        mContentTv.setText(R.string.secret_create_locked_content);
        mConfirmBtn.setText(R.string.secret_next);
    }

    /**
     * Only moves the pager back one page and leaves the adapter's page list untouched.
     */
    private void back() {
        SettingsFragment parentFragment = (SettingsFragment) getParentFragment();
        CustomViewPager viewPager = parentFragment.getViewPager();
        int currentItem = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentItem - 1, true);
    }

    /**
     * Appends the draw, sync-ready and sync-start pages, then moves to the next index, which is
     * the new draw page when this page is last. For example, with this page at index 2 of 3 pages,
     * the list grows to 6 and the pager animates to index 3.
     */
    private void confirm() {
        SettingsFragment parentFragment = (SettingsFragment) getParentFragment();
        CustomViewPager viewPager = parentFragment.getViewPager();
        int currentItem = viewPager.getCurrentItem();

        SettingsFragment.FragmentAdapter adapter = parentFragment.getFragmentAdapter();
        List<Fragment> list = adapter.getData();
        list.add(new SecretDrawFragment());
        list.add(new SyncReadyFragment());
        list.add(new SyncStartFragment());
        adapter.setData(list);

        // Pins the pager to the current index after the data change, then animates one page
        // forward.
        viewPager.setCurrentItem(currentItem);
        viewPager.setCurrentItem(currentItem + 1, true);

        // Tells the watch to begin its lock-setup flow; SecretDrawFragment listens for the
        // matching done message.
        TransmitionClient.getInstance().sendMessage("/setup/msg_set_password", "default");
        LogManager2.logMessage(TAG, "send to wear :" + "/setup/msg_set_password");
    }

    /**
     * Like confirm but without the draw page or a watch message: it appends only the two sync
     * pages and moves forward.
     */
    private void skip() {
        SettingsFragment parentFragment = (SettingsFragment) getParentFragment();
        CustomViewPager viewPager = parentFragment.getViewPager();
        int currentItem = viewPager.getCurrentItem();

        SettingsFragment.FragmentAdapter adapter = parentFragment.getFragmentAdapter();
        List<Fragment> list = adapter.getData();
        list.add(new SyncReadyFragment());
        list.add(new SyncStartFragment());
        adapter.setData(list);

        viewPager.setCurrentItem(currentItem);
        viewPager.setCurrentItem(currentItem + 1, true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                back();
                break;
            case R.id.skip:
                skip();
                break;
            case R.id.confirm_btn:
                // After a successful lock, confirm only needs to continue to syncing, so it takes
                // the skip path.
                if (mSuccess) {
                    skip();
                } else {
                    confirm();
                }
                break;
        }
    }
}
