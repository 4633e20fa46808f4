/*
 * Opens one of three account fragments in a single container, titling the screen to match before
 * each swap. The first fragment depends on whether a phone number is stored in AppPrefs. Each swap
 * goes through showFragment, which instantiates the class registered for the tag and pushes the
 * change on the back stack.
 */
package com.torsazo.companion.magic.taxi.didi;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;

import com.torsazo.companion.R;

import java.util.HashMap;
import java.util.Map;

import companion.misc.AppPrefs;
import companion.misc.BaseTabActivity;
import companion.misc.BindFragment;
import companion.misc.BindSuccessFragment;
import companion.misc.NoBindFragment;

/**
 * 负责滴滴账户管理
 *   1 绑定界面
 *   2 绑定成功界面
 *   3 解除绑定界面
 */
public class MagicDidiBindActivity extends BaseTabActivity {

  private Map<String, Class<? extends Fragment>> fragmentMap;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_magic_didi_bind);

    fragmentMap = new HashMap<String, Class<? extends Fragment>>();
    fragmentMap.put("key_bind", BindFragment.class);
    fragmentMap.put("key_bind_success", BindSuccessFragment.class);
    fragmentMap.put("key_no_bind", NoBindFragment.class);

    // A stored phone counts as an existing binding, so the unbind screen opens first; otherwise
    // the bind screen does.
    if (!TextUtils.isEmpty(AppPrefs.getPhone())) {
      showFragment("key_no_bind");
    } else {
      showFragment("key_bind");
    }
  }

  /**
   * This method is public, unlike the other helpers, so code outside this activity can switch
   * screens. The tag must be one of the three keys registered in onCreate.
   */
  public void showFragment(String tag) {
    updateTitle(tag);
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
    ft.addToBackStack(null);
    ft.commit();
  }

  private void updateTitle(String tag) {
    // Only "key_no_bind" gets the unbind title; "key_bind" and "key_bind_success" share the active
    // title.
    if ("key_no_bind".equals(tag)) {
      setTitle(R.string.magic_taxi_didi_unbind_title);
    } else {
      setTitle(R.string.magic_taxi_didi_active_title);
    }
  }
}
