/*
 * Shows a configurable number wheel and returns the user's choice to the caller. The title, tip
 * text, step, range, unit, unit mode and starting value all come from the launching intent.
 * Pressing commit sends the picked number back with RESULT_OK as a string extra under "value". The
 * extras default to a step of 1, a range of 0 to 250 and a unit mode of 1.
 */
package com.torsazo.companion.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.base.BaseActivity;
import com.torsazo.companion.view.WheelPicker;

public class ChooseHeightActivity extends BaseActivity implements View.OnClickListener {
    WheelPicker wheelPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_number);
        String title = getIntent().getStringExtra("title");
        String tips = getIntent().getStringExtra("tips");
        int steps = getIntent().getIntExtra("steps", 1);
        int minValue = getIntent().getIntExtra("min_value", 0);
        int maxValue = getIntent().getIntExtra("max_value", 250);
        String unit = getIntent().getStringExtra("unit");
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
        int value = 0;
        if (getIntent() != null) {
            try {
                // Integer.parseInt throws on a null argument as well as on non-numeric text, so a
                // missing "value" extra also leaves value at 0.
                value = Integer.parseInt(getIntent().getStringExtra("value"));
            } catch (Exception e) {
                // Missing or malformed value: start from 0
            }
        }
        TextView tipsView = (TextView) findViewById(R.id.text1);
        tipsView.setText(tips);
        wheelPicker =  (WheelPicker) findViewById(R.id.number_control);
        // The starting value is passed unchanged and is not checked against minValue or maxValue
        // here.
        wheelPicker.setup(value , minValue, maxValue, steps, unit);
        int chooseUnit  = getIntent().getIntExtra("choose_unit", 1);
        wheelPicker.setChooseUnit(chooseUnit);
        findViewById(R.id.commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                Intent data = new Intent();
                // The result goes back as a string, the same form the "value" extra is read in, so
                // a caller can pass it straight back in on the next launch.
                data.putExtra("value", String.valueOf(wheelPicker.getValue()));
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }
}
