/*
 * Shows three tabs (taxi, coffee, order) above one fragment container, and each tab switch swaps
 * in a fresh fragment chosen through fragmentMap. Every switch is pushed on the back stack. A
 * back-stack listener re-highlights the tab that matches whichever fragment is left in the
 * container. The start tab comes from the intent extra "key", with taxi as the fallback.
 * updateTabs and showFragment are always called as a pair, because neither one updates what the
 * other controls.
 */
package com.torsazo.companion.magic;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.R;

import java.util.HashMap;
import java.util.Map;

import companion.misc.BaseTabActivity;
import companion.misc.CoffeeFragment;
import companion.misc.OrderFragment;
import companion.misc.TaxiFragment;

public class MagicActivity extends BaseTabActivity implements View.OnClickListener {

  /**
   * These tags serve both as fragmentMap keys and as the values accepted in the intent extra
   * "key".
   */
  private static final String FRAGMENT_TAG_TAXI = "key_taxi";
  private static final String FRAGMENT_TAG_COFFEE = "key_coffee";
  private static final String FRAGMENT_TAG_ORDER = "key_order";

  private TextView taxiTab;
  private TextView coffeeTab;
  private TextView orderTab;

  /**
   * showFragment builds a new instance from these classes on every call, so returning to a tab
   * never reuses its earlier fragment.
   */
  private Map<String, Class<? extends Fragment>> fragmentMap = new HashMap<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_magic);
    setupViews();
  }

  private void setupViews() {
    setTitle(R.string.magic_wen);

    fragmentMap.put(FRAGMENT_TAG_TAXI, TaxiFragment.class);
    fragmentMap.put(FRAGMENT_TAG_COFFEE, CoffeeFragment.class);
    fragmentMap.put(FRAGMENT_TAG_ORDER, OrderFragment.class);

    taxiTab = (TextView) findViewById(R.id.taxi);
    coffeeTab = (TextView) findViewById(R.id.coffee);
    orderTab = (TextView) findViewById(R.id.order);

    taxiTab.setOnClickListener(this);
    coffeeTab.setOnClickListener(this);
    orderTab.setOnClickListener(this);

    // Pressing Back pops a transaction without passing through onClick, so this listener is what
    // keeps the highlight in step. If the container ends up empty, for example after the first
    // transaction is popped, no branch matches and the highlight is left unchanged.
    getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        Fragment current = getFragmentManager().findFragmentById(R.id.container);
        if (current instanceof TaxiFragment) {
          updateTabs(taxiTab);
        } else if (current instanceof CoffeeFragment) {
          updateTabs(coffeeTab);
        } else if (current instanceof OrderFragment) {
          updateTabs(orderTab);
        }
      }
    });

    // An extra that matches none of the three tags changes no tab, yet it is still handed to
    // showFragment.
    final String tag = getIntent().getStringExtra("key");
    if (!TextUtils.isEmpty(tag)) {
      if (FRAGMENT_TAG_TAXI.equals(tag)) {
        updateTabs(taxiTab);
      } else if (FRAGMENT_TAG_COFFEE.equals(tag)) {
        updateTabs(coffeeTab);
      } else if (FRAGMENT_TAG_ORDER.equals(tag)) {
        updateTabs(orderTab);
      }
      showFragment(tag);
    } else {
      updateTabs(taxiTab);
      showFragment(FRAGMENT_TAG_TAXI);
    }
  }

  /**
   * Precondition: the tag must be a key of fragmentMap, otherwise the class here is null.
   * newInstance needs a public no-argument constructor, and a failure there is rethrown unchecked.
   */
  private void showFragment(String tag) {
    Class<? extends Fragment> fragmentCls = fragmentMap.get(tag);
    Fragment fragment = null;
    try {
      fragment = fragmentCls.newInstance();
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
    if (fragment != null) {
      replaceFragment(fragment);
    }
  }

  private void replaceFragment(final Fragment fragment) {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.replace(R.id.container, fragment);
    // Each tap, including a tap on the tab already shown, adds one entry that Back later pops.
    ft.addToBackStack(null);
    ft.commit();
  }

  /**
   * Tabs are compared by reference. Passing coffeeTab selects coffee and colours it purple while
   * taxi and order turn gray; a view that is not one of the three tabs leaves all of them gray.
   */
  private void updateTabs(View activated) {
    final int purple = getResources().getColor(R.color.magic_text_purple);
    final int gray = getResources().getColor(R.color.magic_text_gray);

    taxiTab.setSelected(taxiTab == activated);
    taxiTab.setTextColor(taxiTab == activated ? purple : gray);

    coffeeTab.setSelected(coffeeTab == activated);
    coffeeTab.setTextColor(coffeeTab == activated ? purple : gray);

    orderTab.setSelected(orderTab == activated);
    orderTab.setTextColor(orderTab == activated ? purple : gray);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.taxi: {
        updateTabs(v);
        showFragment(FRAGMENT_TAG_TAXI);
      }
      break;
      case R.id.coffee: {
        updateTabs(v);
        showFragment(FRAGMENT_TAG_COFFEE);
      }
      break;
      case R.id.order: {
        updateTabs(v);
        showFragment(FRAGMENT_TAG_ORDER);
      }
      break;
    }
  }
}
