package companion.misc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;
import com.torsazo.companion.magic.taxi.uber.MagicUberBindActivity;

/**
 * MagicUberBindActivity's page for a bound Uber account: unbind clears the stored flag and shows
 * the bind page.
 */
public class UnbindFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unbind, container, false);
        view.findViewById(R.id.unbind).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        AppPrefs.setUnbound(false);
        ((MagicUberBindActivity) getActivity()).loadFragment("key_bind");
    }
}
