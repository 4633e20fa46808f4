package com.torsazo.wear.companion.setup.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.wear.companion.setup.settings.backup.RestoreBackupFragment;
import com.torsazo.wear.companion.setup.settings.direction.CrownChooseFragment;
import com.torsazo.wear.companion.setup.settings.direction.HandChooseFragment;
import com.torsazo.wear.companion.setup.settings.secret.SecretCreateFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings wizard that follows a QR pairing: its pages in a pager that moves only by the
 * pages' own buttons; the page in view is opaque, the others translucent. Pages add and remove
 * the pages after them through getFragmentAdapter().getData() / setData().
 */
public class SettingsFragment extends Fragment {

    private static final float ALPHA_OTHER_PAGE = 0.3f;

    private CustomViewPager mViewPager;
    private FragmentAdapter mFragmentAdapter;
    private boolean mSyncDone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = (CustomViewPager) view.findViewById(R.id.settings_pager);
        mViewPager.setScanScroll(false);
        mFragmentAdapter = new FragmentAdapter(getChildFragmentManager());
        mFragmentAdapter.setData(createPages());
        mViewPager.setAdapter(mFragmentAdapter);
    }

    /**
     * The wizard's first pages: hand, crown, screen lock, then the backup. The screen-lock page
     * appends the pages after these (draw, ready, start); the backup page's back removes it and
     * them, and the screen-lock page appends them again.
     */
    private List<Fragment> createPages() {
        List<Fragment> pages = new ArrayList<>();
        pages.add(new HandChooseFragment());
        pages.add(new CrownChooseFragment());
        pages.add(new SecretCreateFragment());
        pages.add(new RestoreBackupFragment());
        return pages;
    }

    public CustomViewPager getViewPager() {
        return mViewPager;
    }

    public FragmentAdapter getFragmentAdapter() {
        return mFragmentAdapter;
    }

    /**
     * The watch finished its first sync: the wizard's pages are not stepped back into any more.
     */
    public void setSyncDone() {
        mSyncDone = true;
    }

    /**
     * Back steps to the page before, until the first sync is done.
     *
     * @return whether Back was taken
     */
    public boolean onBackPressed() {
        if (mSyncDone || mViewPager == null || mViewPager.getCurrentItem() == 0) {
            return false;
        }
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        return true;
    }

    /**
     * The pages over the child fragment manager: a page that leaves the pager's reach is detached,
     * one that leaves the list is removed.
     */
    public static class FragmentAdapter extends PagerAdapter {
        private final FragmentManager mFragmentManager;
        private List<Fragment> mData = new ArrayList<>();
        private FragmentTransaction mTransaction;
        private Object mPrimary;

        public FragmentAdapter(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        /**
         * @return a copy of the pages; setData makes a changed copy the pager's pages
         */
        public List<Fragment> getData() {
            return new ArrayList<>(mData);
        }

        public void setData(List<Fragment> data) {
            mData = new ArrayList<>(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        public Fragment getItem(int position) {
            return mData.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            int index = mData.indexOf(object);
            return index < 0 ? POSITION_NONE : index;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = mData.get(position);
            if (mTransaction == null) {
                mTransaction = mFragmentManager.beginTransaction();
            }
            if (fragment.isDetached()) {
                mTransaction.attach(fragment);
            } else if (!fragment.isAdded()) {
                mTransaction.add(container.getId(), fragment);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mTransaction == null) {
                mTransaction = mFragmentManager.beginTransaction();
            }
            if (mData.contains(object)) {
                mTransaction.detach((Fragment) object);
            } else {
                mTransaction.remove((Fragment) object);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mPrimary = object;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mTransaction != null) {
                mTransaction.commitNowAllowingStateLoss();
                mTransaction = null;
            }
            for (Fragment fragment : mData) {
                if (fragment.getView() != null) {
                    fragment.getView().setAlpha(fragment == mPrimary ? 1.0f : ALPHA_OTHER_PAGE);
                }
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Fragment) object).getView() == view;
        }
    }
}
