/*
 * Runs the page just before syncing. Going back removes this page and every later page from the
 * adapter. Going forward tells the watch to start syncing, starts the sync work on the following
 * SyncStartFragment if that is the next page, and starts the contact sync.
 */
package com.torsazo.wear.companion.setup.settings.sync;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;
import com.torsazo.companion.contacts.ContactUpdateService;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;

import java.util.List;

/**
 * 第三步，开始同步，Fragment
 */
public class SyncReadyFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_ready, null);
        // The page starts at 30% opacity.
        view.setAlpha(0.3f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.confirm_btn).setOnClickListener(this);
    }

    /**
     * Animates to the previous page, then deletes from the end of the list down to this page's
     * index, so the earlier page's buttons can append fresh pages again. For example, with pages
     * [A, B, Create, Ready, Start] and current index 3, indexes 4 and 3 are removed, leaving 3
     * pages, and the pager is set to 2.
     */
    private void back() {
        SettingsFragment parentFragment = (SettingsFragment) getParentFragment();
        CustomViewPager viewPager = parentFragment.getViewPager();
        int currentItem = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentItem - 1, true);

        SettingsFragment.FragmentAdapter adapter = parentFragment.getFragmentAdapter();
        List<Fragment> list = adapter.getData();
        for (int i = list.size() - 1; i >= currentItem; i--) {
            list.remove(i);
        }
        adapter.setData(list);
        viewPager.setCurrentItem(currentItem - 1);
    }

    /**
     * Moves forward first, then sends the start message with a one-byte payload. It starts the
     * next page's sync only when that page exists and is a SyncStartFragment, and it starts the
     * contact sync in every case.
     */
    private void next() {
        SettingsFragment parentFragment = (SettingsFragment) getParentFragment();
        CustomViewPager viewPager = parentFragment.getViewPager();
        int currentItem = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentItem + 1, true);

        TransmitionClient.getInstance().sendMessage("/setup/msg_start_sync", new byte[1]);

        SettingsFragment.FragmentAdapter adapter = parentFragment.getFragmentAdapter();
        List<Fragment> list = adapter.getData();
        if (currentItem + 1 < list.size() && list.get(currentItem + 1) instanceof SyncStartFragment) {
            SyncStartFragment syncStartFragment = (SyncStartFragment) list.get(currentItem + 1);
            syncStartFragment.startSync();
        }
        ContactUpdateService.startSync(getActivity());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                back();
                break;
            case R.id.confirm_btn:
                next();
                break;
        }
    }
}
