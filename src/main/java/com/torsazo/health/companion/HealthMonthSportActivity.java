/*
 * Shows the last twelve months of sport history as swipeable fragment pages kept in step with a
 * month date picker. populateMonths builds the dates oldest first, creates one SportMonthFragment
 * per month with its date and title, and opens both the picker and the pager on the current month.
 * Changes in the picker move the pager through scrollViewPagerTo, and page swipes set the picker
 * value directly, with currentIndex shared between the two paths.
 */
package com.torsazo.health.companion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;

import com.torsazo.health.companion.ui.DatePicker;
import com.torsazo.log.page.PageTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import companion.misc.BaseActivity;
import companion.misc.CompanionTracker;
import companion.misc.R;
import companion.misc.SportMonthFragment;

public class HealthMonthSportActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
    DatePicker.OnDateScrollListener, DatePicker.OnDateChangedListener {
  private ViewPager viewPager;
  private DatePicker datePicker;
  private int pickedIndex;
  /**
   * Starts at -1 until the first picker change or page swipe, and scrollViewPagerTo ignores that
   * value.
   */
  private int currentIndex = -1;
  private List<Date> monthDates = new ArrayList<>();

  @Override
  protected PageTracker getPageTracker() {
    return CompanionTracker.getInstance().getPageTracker("fitness");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.health_activity_center_sport);

    setupToolbar(R.id.toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    viewPager = (ViewPager) findViewById(R.id.viewpager);
    datePicker = (DatePicker) findViewById(R.id.date_picker);
    bindPageListeners();
    populateMonths();
  }

  private void bindPageListeners() {
    datePicker.setOnScrollListener(this);
    datePicker.setOnValueChangedListener(this);
    datePicker.setWrapSelectorWheel(false);
    viewPager.addOnPageChangeListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private void populateMonths() {
    Calendar calendar = Calendar.getInstance();
    // Inserting at the front leaves the list ordered oldest to newest: if the current month is
    // March, index 11 is March and index 0 is the April of the year before.
    for (int i = 0; i < 12; i++) {
      monthDates.add(0, calendar.getTime());
      calendar.add(Calendar.MONTH, -1);
    }

    MonthPagerAdapter adapter = new MonthPagerAdapter(getSupportFragmentManager());
    String[] monthNames = new String[monthDates.size()];
    for (int i = 0; i < monthDates.size(); i++) {
      Date date = monthDates.get(i);
      SportMonthFragment pageFragment = new SportMonthFragment();
      // The same title goes to the picker label, the fragment arguments and the adapter page
      // title, so all three line up by index.
      String title = getString(R.string.sports_history, DateFormat.format("MMM", date));
      monthNames[i] = title;
      Bundle bundle = new Bundle();
      bundle.putSerializable("monthDate", date);
      bundle.putString("title", title);
      pageFragment.setArguments(bundle);
      adapter.addPage(pageFragment, title);
    }
    datePicker.setDisplayedValues(monthNames);
    datePicker.setMinValue(0);
    datePicker.setMaxValue(monthNames.length - 1);
    datePicker.setValue(monthNames.length - 1);
    viewPager.setAdapter(adapter);
    // Opens on the last page, the current month, to match the picker value set above.
    viewPager.setCurrentItem(monthDates.size() - 1);
  }

  // DatePicker.OnDateScrollListener
  @Override
  public void onDateScrolled(DatePicker view, int oldVal) {
    pickedIndex = oldVal;
    scrollViewPagerTo(pickedIndex, currentIndex);
  }

  // DatePicker.OnDateChangedListener
  @Override
  public void onDateChanged(DatePicker picker, int oldVal, int newVal) {
    currentIndex = newVal;
    scrollViewPagerTo(pickedIndex, currentIndex);
  }

  // ViewPager.onPageChangeListener
  @Override
  public void onPageSelected(int position) {
    // Setting the picker here, and updating currentIndex first, keeps both sides on the same month
    // whether the change started from a swipe or from the picker.
    if (currentIndex != position) {
      currentIndex = position;
      datePicker.setValue(position);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {}

  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) {}

  private void scrollViewPagerTo(int oldVal, int newVal) {
    // Jumps only when the picker's last scroll value was 0, the target differs from the current
    // page, and a month has been chosen at all.
    if (oldVal == 0 && newVal != viewPager.getCurrentItem() && newVal != -1) {
      viewPager.setCurrentItem(newVal, false);
    }
  }

  /**
   * Serves the fragments in the order addPage received them; every fragment is created up front in
   * populateMonths rather than on demand in getItem.
   */
  class MonthPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public MonthPagerAdapter(FragmentManager supportFragmentManager) {
      super(supportFragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override
    public int getCount() {
      return fragments.size();
    }

    public void addPage(Fragment frag, String title) {
      fragments.add(frag);
      titles.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return titles.get(position);
    }
  }
}
