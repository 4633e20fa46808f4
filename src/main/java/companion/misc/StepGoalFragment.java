package companion.misc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;
import com.torsazo.companion.view.numberpicker.NumberPicker;

/**
 * The last profile page: the daily step goal, 5000 to 20000 steps by 1000. Done reports a changed
 * goal (5, steps) and ends the pages; previous goes back.
 */
public class StepGoalFragment extends Fragment {

    private int goal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_goal, container, false);
        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.number_picker);
        String[] goals = new String[16];
        for (int i = 0; i < goals.length; i++) {
            goals[i] = String.valueOf((i + 5) * 1000);
        }
        picker.setMinValue(5);
        picker.setMaxValue(20);
        picker.setDisplayedValues(goals);
        picker.setValue(AccountManager.getInstance(getActivity()).getStepGoal() / 1000);
        goal = picker.getValue() * 1000;
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileEditListener host = (ProfileEditListener) getActivity();
                if (picker.getValue() * 1000 != goal) {
                    goal = picker.getValue() * 1000;
                    host.onValueChanged(5, String.valueOf(goal));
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
