package com.torsazo.companion.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.torsazo.companion.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.WeatherServerStandIn;
import testing.MainLooperWaits;

/**
 * The city search screen's list. Typing a keyword asks the weather server through
 * CompanionApplication's request queue (the search that adds a city runs in
 * WeatherLocationActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchLocationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WeatherServerStandIn server = new WeatherServerStandIn();
    private SearchLocationActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server.start();
        // As the city manager's add row opens it.
        activity = Robolectric.buildActivity(SearchLocationActivity.class,
                new Intent(app, SearchLocationActivity.class)).setup().visible().get();
        list = activity.findViewById(R.id.recycler_view);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The server's names, as the screen lists a successful answer. */
    private void answer(String... names) {
        ((SearchLocationActivity.SearchAdapter) list.getAdapter()).setItems(Arrays.asList(names));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private int dividerAt(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.divider).getVisibility();
    }

    @Test
    public void clearingTheKeywordEmptiesTheListWithoutARequest() {
        answer("Beijing", "Beihai");

        activity.getSupportActionBar().getCustomView().findViewById(R.id.btn_clear).performClick();

        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void aRecycledLastRowShowsItsDividerAgain() {
        answer("Beijing", "Beihai");
        assertEquals(View.GONE, dividerAt(1));

        answer("Beijing", "Beihai", "Shanghai");

        assertEquals(View.VISIBLE, dividerAt(1));
        assertEquals(View.GONE, dividerAt(2));
    }

    @Test
    public void aSearchNetworkErrorClearsTheListWithATip() {
        answer("Beijing", "Beihai");
        server.stop();

        ((EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.keyword)).setText("shang");

        assertTrue(MainLooperWaits.until(() -> app.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
