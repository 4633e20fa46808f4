package companion.misc;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;
import com.torsazo.companion.view.numberpicker.NumberPicker;

import java.util.Calendar;

/**
 * The second profile page: year, month and day. Next reports a changed date (4, "year.month.day"),
 * previous goes back.
 */
public class BirthdayFragment extends Fragment {

    private String birthday;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_birthday, container, false);
        final NumberPicker year = (NumberPicker) view.findViewById(R.id.year_picker);
        final NumberPicker month = (NumberPicker) view.findViewById(R.id.month_picker);
        final NumberPicker day = (NumberPicker) view.findViewById(R.id.day_picker);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        year.setMinValue(1900);
        year.setMaxValue(thisYear);
        month.setMinValue(1);
        month.setMaxValue(12);
        day.setMinValue(1);
        day.setMaxValue(31);
        birthday = AccountManager.getInstance(getActivity()).getAccountInfo().getBirthday();
        // The stored "year.month.day", else the first of January 25 years ago.
        String[] parts = TextUtils.isEmpty(birthday) ? new String[]{String.valueOf(thisYear - 25), "1", "1"}
                : birthday.split("\\.");
        year.setValue(Integer.parseInt(parts[0]));
        month.setValue(Integer.parseInt(parts[1]));
        day.setValue(Integer.parseInt(parts[2]));
        birthday = year.getValue() + "." + month.getValue() + "." + day.getValue();
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileEditListener host = (ProfileEditListener) getActivity();
                String picked = year.getValue() + "." + month.getValue() + "." + day.getValue();
                if (!picked.equals(birthday)) {
                    birthday = picked;
                    host.onValueChanged(4, picked);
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
