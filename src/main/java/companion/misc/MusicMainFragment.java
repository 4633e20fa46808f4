/*
 * Hosts the music screen: a toolbar, a tab strip over a two-page ViewPager (watch list, then phone
 * list) and a progress bar. onViewCreated looks up the views, then setupViews installs the
 * toolbar, builds the pager adapter and links the tabs to the pager. bind receives a
 * TransferStateTracker, or null. It replaces any earlier subscription so the progress bar follows
 * the tracker's active flag. selectTab lets nested pages switch tabs by fragment class.
 */
package companion.misc;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * 音乐界面的主Fragment，实现Tab切换
 */

public class MusicMainFragment extends BaseFragment implements PresenterView<TransferStateTracker> {
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter tabAdapter;
    private ProgressBar progressBar;
    /**
     * Container for Rx subscriptions, cleared on every bind so rebinding does not stack listeners.
     */
    private final Subscriptions presenter = new Subscriptions(this);

    @NonNull
    @Override
    protected Presenter createPresenter() {
        // The tracker built here is the model type this view accepts in bind.
        return new TransferStateTracker(getActivity());
    }

    @NonNull
    @Override
    protected PresenterView getPresenterView() {
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_fragment_main, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = ViewEvents.findView(view, R.id.toolbar);
        tabLayout = ViewEvents.findView(view, R.id.tabs);
        viewPager = ViewEvents.findView(view, R.id.viewpager);
        progressBar = ViewEvents.findView(view, R.id.progress_bar);

        setupViews();
    }

    private void setupViews() {
        setupToolbar();
        setupPager(viewPager);
        // Must run after setupPager has set the adapter, so the tabs are created with titles from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupToolbar() {
        // Assumes the host activity is an AppCompatActivity; the cast fails otherwise.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.label_music_manager);
    }

    private void setupPager(ViewPager viewPager) {
        // Uses the child fragment manager because the pages are nested inside this fragment.
        tabAdapter = new TabPagerAdapter(getChildFragmentManager());
        // Registration order fixes the tab indices: the watch list is 0 and the phone list is 1.
        tabAdapter.addPage(WearMusicListFragment.class, getString(R.string.music_list_title_wear_music));
        tabAdapter.addPage(MobileMusicFragment.class, getString(R.string.music_list_title_mobile_music));
        viewPager.setAdapter(tabAdapter);
    }

    /**
     * Does nothing before the view exists (tabLayout is null) or for an unregistered class (index
     * -1). Passing MobileMusicFragment.class selects tab 1.
     */
    public void selectTab(Class<? extends Fragment> pageClass) {
        if (tabLayout != null) {
            int index = tabAdapter.indexOfFragment(pageClass);
            if (index >= 0 && index < tabLayout.getTabCount()) {
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) {
                    tab.select();
                }
            }
        }
    }

    @Override
    public void bind(TransferStateTracker model) {
        // A null model only clears; the progress bar keeps whatever visibility it had.
        presenter.clear();

        if (model != null) {
            presenter.subscribe(model.getActive(), new Action1<Boolean>() {
                @Override
                public void call(Boolean active) {
                    progressBar.setVisibility(active ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Keeps two parallel lists in which index i pairs a page class with its title; addPage is the
     * only writer, so the two stay in step.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Class<? extends Fragment>> fragmentClasses = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                // Builds the page through its public no-argument constructor. If reflection fails,
                // it logs and returns null.
                fragment = fragmentClasses.get(position).newInstance();
            } catch (Exception e) {
                Logger.error("music.ui.frag.main", "Fragment create failed", e);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return fragmentClasses.size();
        }

        public int indexOfFragment(Class<? extends Fragment> fragmentClass) {
            // Returns -1 when the class was never added.
            return fragmentClasses.indexOf(fragmentClass);
        }

        public void addPage(Class<? extends Fragment> pageClass, String pageTitle) {
            fragmentClasses.add(pageClass);
            titles.add(pageTitle);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
