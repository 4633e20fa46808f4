/*
 * Opens a single sport record in a SportDetailFragment, passing the intent's "sportId" and "type"
 * extras to it as arguments and setting the screen category from the sport type.
 */
package com.torsazo.health.companion;

import android.os.Bundle;

import com.torsazo.companion.health.sport.data.pojo.SportType;
import com.torsazo.log.page.PageTracker;

import companion.misc.BaseActivity;
import companion.misc.CompanionTracker;
import companion.misc.R;
import companion.misc.SportCategoryMapper;
import companion.misc.SportDetailFragment;

public class HealthSportDetailsActivity extends BaseActivity {
  @Override
  protected PageTracker getPageTracker() {
    return CompanionTracker.getInstance().getPageTracker("fitness");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.health_activity_sport_detail);
    // The fragment is added only on first creation; after a recreation the fragment manager
    // restores the existing one, so adding again would stack a second copy.
    if (savedInstanceState == null) {
      SportDetailFragment fragment = new SportDetailFragment();
      Bundle bundle = new Bundle();
      SportType type = (SportType) getIntent().getSerializableExtra("type");
      bundle.putString("sportId", getIntent().getStringExtra("sportId"));
      bundle.putSerializable("type", type);
      fragment.setArguments(bundle);
      setCategory(SportCategoryMapper.getCategory(type));
      getSupportFragmentManager().beginTransaction().
        add(R.id.fragment_container, fragment).commit();
    }
  }
}
