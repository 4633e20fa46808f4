/*
 * Lets the user pick a weight from 30 to 200 kg in steps of 1 on a wheel. The picker starts from
 * the "extra_weight" string extra and returns the choice under the same key with RESULT_OK.
 */
package com.torsazo.companion.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torsazo.companion.base.BaseActivity;
import com.torsazo.companion.view.WheelPicker;

public class ChooseWeightActivity extends BaseActivity implements View.OnClickListener {
    WheelPicker wheelPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_weight);
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.weight);
        }
        int weight = 0;
        if (getIntent() != null) {
            try {
                weight = Integer.parseInt(getIntent().getStringExtra("extra_weight"));
            } catch (Exception e) {
                // Missing or malformed weight: fall back to the default below
            }
        }
        // Zero, a negative number and the 0 left by a failed parse all become 50. For example, a
        // missing extra or "-3" starts the wheel at 50 kg, while "300" passes through unchanged.
        if (weight <= 0 ) {
            weight = 50;
        }
        wheelPicker =  (WheelPicker) findViewById(R.id.number_control);
        wheelPicker.setup(weight, 30, 200, 1, "kg");
        findViewById(R.id.commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                Intent data = new Intent();
                // The result uses the same key and string form as the input, so callers can
                // round-trip it.
                data.putExtra("extra_weight", String.valueOf(wheelPicker.getValue()));
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }
}
