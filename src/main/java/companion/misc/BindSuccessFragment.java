package companion.misc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;

/**
 * MagicDidiBindActivity's page after a bind: tells that the Didi account of the stored phone is
 * bound; "done" closes the screen.
 */
public class BindSuccessFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bind_success, container, false);
        ((TextView) view.findViewById(R.id.bound_phone)).setText(AppPrefs.getPhone());
        view.findViewById(R.id.done).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        getActivity().finish();
    }
}
