/*
 * Picks which of two fragments fills this tab screen from a stored unbound flag. onCreate builds a
 * key-to-fragment-class map, then loadFragment sets the title for the key, creates the mapped
 * class reflectively and swaps it into the container. The map has to be filled before any
 * loadFragment call, because every lookup goes through it.
 */
package com.torsazo.companion.magic.taxi.uber;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.torsazo.companion.R;

import java.util.HashMap;
import java.util.Map;

import companion.misc.AppPrefs;
import companion.misc.BaseTabActivity;
import companion.misc.BindFragment;
import companion.misc.UnbindFragment;

public class MagicUberBindActivity extends BaseTabActivity {

    /**
     * Holds exactly two entries, "key_bind" and "key_no_bind"; the same keys drive the title
     * choice in updateTitle.
     */
    private Map<String, Class<? extends Fragment>> fragmentClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magic_didi_bind);

        this.fragmentClasses = new HashMap<>();
        fragmentClasses.put("key_bind", BindFragment.class);
        fragmentClasses.put("key_no_bind", UnbindFragment.class);

        if (AppPrefs.isUnbound()) {
            loadFragment("key_no_bind");
        } else {
            loadFragment("key_bind");
        }
    }

    /**
     * Only the two keys registered in onCreate map to a class. Reflective creation failures are
     * rethrown as unchecked exceptions, so they end the call rather than skipping the swap.
     */
    public void loadFragment(String state) {
        updateTitle(state);
        Class<? extends Fragment> cls = fragmentClasses.get(state);
        Fragment fragment = null;
        try {
            fragment = cls.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (fragment != null) {
            replaceFragment(fragment);
        }
    }

    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        // Each swap is pushed on the back stack, so Back first undoes the swap before it leaves
        // the activity.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Any key other than "key_no_bind" gets the bind title.
     */
    private void updateTitle(String key) {
        if ("key_no_bind".equals(key)) {
            setTitle(R.string.magic_taxi_uber_unbind_title);
        } else {
            setTitle(R.string.magic_taxi_uber_bind_title);
        }
    }
}
