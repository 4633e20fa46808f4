/*
 * Takes the user through five profile pages in order (gender, birthday, height, weight and step
 * goal), moving the pager only through next() and previous() from ProfileEditListener. Each page
 * reports edits through onValueChanged, which updates the cached AccountInfo and marks it changed,
 * except the step goal, which goes straight to the account manager. On the last next(), the info
 * is sent to the server if anything changed, and the activity then opens the QR scan screen and
 * finishes. currentIndex tracks the page shown and decides which page views are dimmed or fully
 * shown.
 */
package com.torsazo.companion.account.profile;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;

import java.util.ArrayList;
import java.util.List;

import companion.misc.AccountManager;
import companion.misc.AccountUtils;
import companion.misc.ApiRequest;
import companion.misc.BaseTabActivity;
import companion.misc.BirthdayFragment;
import companion.misc.GenderFragment;
import companion.misc.HeightFragment;
import companion.misc.ProfileEditListener;
import companion.misc.RestApiManager;
import companion.misc.StepGoalFragment;
import companion.misc.WeightFragment;

public class ProfileActivity extends BaseTabActivity implements ProfileEditListener {

    private AccountManager accountHelper;
    private AccountInfo accountInfo;
    private CustomViewPager viewPager;
    private TextView titleView;
    /**
     * Set by the four AccountInfo fields in onValueChanged; a step goal edit does not set it.
     */
    private boolean infoChanged;
    /**
     * Filled in the same order as titles, so index i of each list refers to the same page.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    /**
     * Kept in step with the pager by next() and previous(), which change it together with
     * setCurrentItem.
     */
    private int currentIndex = 0;
    private List<Object> pendingItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        hideToolBar();
        initFragments();
        initViews();
    }

    /**
     * Must run before initViews, since the pager adapter reads this list for its count and its
     * pages.
     */
    public void initFragments() {
        fragments.add(new GenderFragment());
        fragments.add(new BirthdayFragment());
        fragments.add(new HeightFragment());
        fragments.add(new WeightFragment());
        fragments.add(new StepGoalFragment());
        titles.add(getResources().getString(R.string.your_gender));
        titles.add(getResources().getString(R.string.birthday));
        titles.add(getResources().getString(R.string.label_height));
        titles.add(getResources().getString(R.string.label_weight));
        titles.add(getResources().getString(R.string.label_step_goal));
        accountHelper = AccountManager.getInstance(getApplicationContext());
        // This object is edited in place by onValueChanged and later sent as the request body by
        // saveAccountInfo.
        accountInfo = accountHelper.getAccountInfo();
    }

    public void initViews() {
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.personal_info));
        viewPager.setAdapter(new ProfilePagerAdapter(getFragmentManager()));
        viewPager.setScanScroll(false);
        viewPager.setCurrentItem(0);
    }

    private void saveAccountInfo() {
        // The answer comes back asynchronously; next() calls finish() right after this, so the
        // callbacks can run after the activity has finished.
        RestApiManager.sendRequest(this, accountInfo, new ApiRequest.ApiCallback<ResponseBean>() {
            @Override
            public void onResponse(ResponseBean response, boolean fromCache) {
                handleSaveResult(response, fromCache);
            }

            @Override
            public void onError(VolleyError error, boolean fromCache) {
                Toast.makeText(ProfileActivity.this, R.string.request_fail, Toast.LENGTH_LONG).show();
            }

            public void handleSaveResult(ResponseBean response, boolean fromCache) {
                // The local copy is saved only after the server reports success. A failure is
                // shown with a toast, as the edits are not kept.
                if (response.isSuccess()) {
                    AccountUtils.saveAccountInfo(ProfileActivity.this, accountInfo);
                } else {
                    Toast.makeText(ProfileActivity.this, R.string.request_fail, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Must be called before currentIndex is incremented: it dims the current page to 0.3 and fully
     * shows the one after it.
     */
    public void highlightNextPage() {
        fragments.get(currentIndex).getView().setAlpha(0.3f);
        fragments.get(currentIndex + 1).getView().setAlpha(1.0f);
    }

    /**
     * Must be called before currentIndex is decremented; going back from index 2 also dims page 0,
     * e.g. pages 2 and 0 end at 0.3 and page 1 at 1.0.
     */
    public void highlightPreviousPage() {
        fragments.get(currentIndex).getView().setAlpha(0.3f);
        fragments.get(currentIndex - 1).getView().setAlpha(1.0f);
        if (currentIndex == 2) {
            fragments.get(0).getView().setAlpha(0.3f);
        }
    }

    @Override
    public void next() {
        // With five pages, indices 0 to 3 advance; at index 4 the flow ends.
        if (currentIndex < fragments.size() - 1) {
            highlightNextPage();
            viewPager.setCurrentItem(++currentIndex, true);
        } else {
            // A step goal edit alone sends nothing here, since onValueChanged already stored it
            // through the account manager.
            if (infoChanged) {
                saveAccountInfo();
            }

            startActivity(new Intent(this, ScanQrActivity.class));
            finish();
        }
    }

    @Override
    public void previous() {
        // The first page has no previous page to go back to
        if (currentIndex > 0 && currentIndex < fragments.size()) {
            highlightPreviousPage();
            viewPager.setCurrentItem(--currentIndex, true);
        }
    }

    @Override
    public void onValueChanged(int type, String newVal) {
        // Codes 3, 4, 2 and 1 set sex, birthday, height and weight and mark the info changed; 5
        // stores the step goal; other codes are ignored; codes 3 and 5 throw NumberFormatException
        // on non-numeric text.
        switch (type) {
            case 3:
                infoChanged = true;
                accountInfo.setSex(Integer.parseInt(newVal));
                break;
            case 4:
                infoChanged = true;
                accountInfo.setBirthday(newVal);
                break;
            case 2:
                infoChanged = true;
                accountInfo.setHeight(newVal);
                break;
            case 1:
                infoChanged = true;
                accountInfo.setWeight(newVal);
                break;
            case 5:
                accountHelper.setStepGoal(Integer.parseInt(newVal));
                break;
        }
    }

    /**
     * Hands the pager the same fragment instances the activity keeps, so the highlight methods can
     * reach their views by index.
     */
    class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingItems != null && pendingItems.size() > 0) {
            pendingItems.clear();
        }
    }
}
