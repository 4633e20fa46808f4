package companion.misc;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.magic.taxi.didi.MagicDidiBindActivity;
import com.torsazo.companion.magic.taxi.uber.MagicUberBindActivity;

/**
 * The taxi tab of MagicActivity: the Didi and the Uber account, one row each with its bound
 * state; a row opens its binding screen.
 */
public class TaxiFragment extends Fragment implements View.OnClickListener {

    private TextView didiState;
    private TextView uberState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taxi, container, false);
        didiState = (TextView) view.findViewById(R.id.didi_state);
        uberState = (TextView) view.findViewById(R.id.uber_state);
        view.findViewById(R.id.didi_row).setOnClickListener(this);
        view.findViewById(R.id.uber_row).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String phone = AppPrefs.getPhone();
        didiState.setText(TextUtils.isEmpty(phone) ? getString(R.string.magic_taxi_not_bound) : phone);
        uberState.setText(AppPrefs.isUnbound() ? R.string.magic_taxi_bound : R.string.magic_taxi_not_bound);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.didi_row:
                startActivity(new Intent(getActivity(), MagicDidiBindActivity.class));
                break;
            case R.id.uber_row:
                startActivity(new Intent(getActivity(), MagicUberBindActivity.class));
                break;
        }
    }
}
