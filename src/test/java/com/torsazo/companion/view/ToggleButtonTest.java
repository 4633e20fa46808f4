package com.torsazo.companion.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToggleButtonTest {

    private final List<Boolean> heard = new ArrayList<>();
    private ToggleButton toggle;

    @Before
    public void setUp() {
        toggle = new ToggleButton(RuntimeEnvironment.getApplication(), null);
        toggle.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
            @Override
            public void onToggle(boolean on) {
                heard.add(on);
            }
        });
    }

    private int shown() {
        return shadowOf(toggle.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aTapFlipsItAndTellsTheListener() {
        toggle.performClick();
        assertEquals(R.drawable.toggle_on, shown());
        toggle.performClick();
        assertEquals(R.drawable.toggle_off, shown());

        assertEquals("[true, false]", heard.toString());
    }

    @Test
    public void settingTheStateDoesNotTellTheListener() {
        toggle.setToggleOn();
        assertEquals(R.drawable.toggle_on, shown());
        toggle.performClick();

        assertEquals("[false]", heard.toString());
    }
}
