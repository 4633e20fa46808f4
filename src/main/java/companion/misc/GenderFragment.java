package companion.misc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.torsazo.companion.R;
import com.torsazo.companion.account.util.AccountConstant;

/**
 * The first profile page: male or female. Next reports a changed choice (3, the Sex ordinal).
 */
public class GenderFragment extends Fragment {

    private int sex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gender, container, false);
        sex = AccountManager.getInstance(getActivity()).getAccountInfo().getSex();
        final RadioButton male = (RadioButton) view.findViewById(R.id.radio_btn_male);
        male.setChecked(sex == AccountConstant.Sex.MALE.ordinal());
        ((RadioButton) view.findViewById(R.id.radio_btn_female)).setChecked(!male.isChecked());
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileEditListener host = (ProfileEditListener) getActivity();
                int picked = (male.isChecked() ? AccountConstant.Sex.MALE : AccountConstant.Sex.FEMALE).ordinal();
                if (picked != sex) {
                    sex = picked;
                    host.onValueChanged(3, String.valueOf(picked));
                }
                host.next();
            }
        });
        return view;
    }
}
