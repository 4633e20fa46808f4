package companion.misc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;
import com.torsazo.companion.view.numberpicker.NumberPicker;

/**
 * The third profile page: height from 70 to 230 cm. Next reports a changed height (2, cm),
 * previous goes back.
 */
public class HeightFragment extends Fragment {

    private int height;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_height, container, false);
        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.number_picker);
        picker.setMinValue(70);
        picker.setMaxValue(230);
        picker.setValue(parseRounded(AccountManager.getInstance(getActivity()).getAccountInfo().getHeight(), 170));
        height = picker.getValue();
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileEditListener host = (ProfileEditListener) getActivity();
                if (picker.getValue() != height) {
                    height = picker.getValue();
                    host.onValueChanged(2, String.valueOf(height));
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

    /**
     * A stored decimal text rounded ("175.6" is 176); defaultValue when there is none.
     */
    static int parseRounded(String value, int defaultValue) {
        try {
            return Math.round(Float.parseFloat(value));
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }
}
