/*
 * Opens the share screen for one sport record by hosting a SportShareFragment with the intent's
 * "sportId" and "type" extras. A missing sportId shows an error toast and closes the activity.
 * Activity results are passed on to the hosted fragment.
 */
package com.torsazo.health.companion;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.torsazo.companion.health.sport.data.pojo.SportType;
import com.torsazo.log.page.PageTracker;

import companion.misc.BaseActivity;
import companion.misc.CompanionTracker;
import companion.misc.R;
import companion.misc.SportCategoryMapper;
import companion.misc.SportShareFragment;

public class HealthSportSharesActivity extends BaseActivity {
  @Override
  protected PageTracker getPageTracker() {
    return CompanionTracker.getInstance().getPageTracker("fitness");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.health_activity_sport_shares);
    String sportId = getIntent().getStringExtra("sportId");
    if (sportId != null) {
      // Only the first creation adds the fragment; a recreated activity keeps the one the fragment
      // manager restores.
      if (savedInstanceState == null) {
        SportShareFragment fragment = new SportShareFragment();
        Bundle bundle = new Bundle();
        SportType type = (SportType) getIntent().getSerializableExtra("type");
        bundle.putString("sportId", sportId);
        bundle.putSerializable("type", type);
        fragment.setArguments(bundle);
        setCategory(SportCategoryMapper.getCategory(type));
        getSupportFragmentManager().beginTransaction().
          add(R.id.fragment_container, fragment).commit();
      }
    } else {
      Toast.makeText(this, R.string.health_sport_error_sport_id_invalidate, Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The fragment in the container gets the same request code, result code and data, unless no
    // fragment was ever added, as in the finish path above.
    SportShareFragment fragment =
        (SportShareFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (fragment != null) {
      fragment.onActivityResult(requestCode, resultCode, data);
    }
  }
}
