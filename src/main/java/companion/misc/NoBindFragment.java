package companion.misc;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.magic.taxi.didi.MagicDidiBindActivity;
import com.torsazo.companion.magic.taxi.didi.MagicDidiRebindActivity;

/**
 * MagicDidiBindActivity's page for a bound Didi account: the bound phone, unbind (forgets the
 * phone and shows the bind page) and re-verify (MagicDidiRebindActivity).
 */
public class NoBindFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_bind, container, false);
        ((TextView) view.findViewById(R.id.bound_phone)).setText(AppPrefs.getPhone());
        view.findViewById(R.id.unbind).setOnClickListener(this);
        view.findViewById(R.id.rebind).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unbind:
                AppPrefs.setPhone("");
                ((MagicDidiBindActivity) getActivity()).showFragment("key_bind");
                break;
            case R.id.rebind:
                startActivity(new Intent(getActivity(), MagicDidiRebindActivity.class));
                break;
        }
    }
}
