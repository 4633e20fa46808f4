package companion.misc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;
import com.torsazo.companion.view.numberpicker.NumberPicker;

/**
 * The fourth profile page: weight from 30 to 200 kg. Next reports a changed weight (1, kg),
 * previous goes back.
 */
public class WeightFragment extends Fragment {

    private int weight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weight, container, false);
        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.number_picker);
        picker.setMinValue(30);
        picker.setMaxValue(200);
        picker.setValue(HeightFragment.parseRounded(
                AccountManager.getInstance(getActivity()).getAccountInfo().getWeight(), 70));
        weight = picker.getValue();
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileEditListener host = (ProfileEditListener) getActivity();
                if (picker.getValue() != weight) {
                    weight = picker.getValue();
                    host.onValueChanged(1, String.valueOf(weight));
                }
                host.next();
            }
        });
        view.findViewById(R.id.btn_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ProfileEditListener) getActivity()).previous();
            }
        });
        return view;
    }
}
