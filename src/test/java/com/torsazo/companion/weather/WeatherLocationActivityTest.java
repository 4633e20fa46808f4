package com.torsazo.companion.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.weather.WeatherLocationDataItemUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import companion.misc.DataItem;
import companion.misc.DataItemBuffer;
import companion.misc.LocationService2;
import companion.misc.NodeService;
import companion.misc.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.FakeWatch;
import standin.WeatherServerStandIn;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The weather city manager, started as MainActivity's weather card starts it: without a watch, and
 * with the watch connected, the user's cities in the local node's weather item and the phone's fix
 * reverse-geocoded by the weather server stand-in through the application's request queue.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherLocationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WeatherServerStandIn server = new WeatherServerStandIn();
    private final LocationService2.LocationValue fix = LocationService2.getInstance().getLocation();
    private FakeWatch watch;
    private ServiceController<WearableService> service;
    private ActivityController<WeatherLocationActivity> screen;
    private RecyclerView list;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (service != null) {
            TransmitionClient.getInstance().setIsConnected(false);
            TorsazoClient.destroy();
            service.destroy();
            watch.close();
            MmsHost.nodeListeners.clear();
        }
        server.stop();
        ReflectionHelpers.setField(LocationService2.getInstance(), "location", fix);
    }

    /** As MainActivity's weather card starts it. */
    private WeatherLocationActivity start() {
        screen = Robolectric.buildActivity(WeatherLocationActivity.class,
                new Intent(app, WeatherLocationActivity.class)).setup();
        list = screen.get().findViewById(R.id.recycler_view);
        return screen.get();
    }

    /**
     * The watch connected, "A:B" in the local node's weather item and a fix in Shanghai; returns
     * the manager once its list is loaded and its current city answered.
     */
    private WeatherLocationActivity startWithCities() throws Exception {
        server.start();
        watch = new FakeWatch("watch-node-weather", "Test Watch");
        service = WatchLink.connect(app, watch, "00:11:22:AA:CC:08");
        TransmitionClient.getInstance().setIsConnected(true);
        WeatherLocationDataItemUtil.putDataItem(TorsazoClient.getInstance(), "A:B");
        assertTrue(MainLooperWaits.until(() -> "A:B".equals(cities())));
        Location shanghai = new Location("network");
        shanghai.setLatitude(31.2304);
        shanghai.setLongitude(121.4737);
        ReflectionHelpers.setField(LocationService2.getInstance(), "location",
                ReflectionHelpers.callConstructor(LocationService2.LocationValue.class,
                        ClassParameter.from(Location.class, shanghai), ClassParameter.from(String.class, ""),
                        ClassParameter.from(String.class, "")));
        WeatherLocationActivity activity = start();
        assertTrue(MainLooperWaits.until(() -> list.getAdapter().getItemCount() == 4
                && "Shanghai".equals(text(row(0), R.id.current_pos_tv))));
        return activity;
    }

    /** The cities the local node's weather item holds. */
    private static String cities() {
        DataItemBuffer buffer = (DataItemBuffer) SettingsStore.DATA_API.getDataItems(TorsazoClient.getInstance()).await();
        String cities = null;
        for (DataItem item : buffer) {
            if (NodeService.getLocalNodeId().equals(item.getUri().getAuthority())
                    && WeatherLocationDataItemUtil.PATH.equals(item.getUri().getPath())) {
                cities = new String(item.getData(), StandardCharsets.UTF_8);
            }
        }
        buffer.release();
        return cities;
    }

    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the add row; returns the search screen it asks for. */
    private Intent tapAdd(WeatherLocationActivity activity) {
        row(3).findViewById(R.id.action).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchLocationActivity.class.getName(), search.getComponent().getClassName());
        return search;
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_message)).getText().toString();
    }

    @Test
    public void withoutAWatchTheDisconnectedViewShows() {
        WeatherLocationActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_disconnected).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(app.getString(R.string.weather_location_empty_message),
                ((TextView) activity.findViewById(R.id.text_disconnected_second)).getText().toString());
    }

    @Test
    public void aCityPickedWithoutAConnectionIsRefused() {
        WeatherLocationActivity activity = start();

        // The add row's search screen, and its answer.
        Intent search = new Intent(activity, SearchLocationActivity.class);
        activity.startActivityForResult(search, 100);
        shadowOf(activity).receiveResult(search, Activity.RESULT_CANCELED, new Intent().putExtra("data", "Beijing"));

        assertEquals(app.getString(R.string.card_lose_connection), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theListShowsTheCurrentCityTheUsersCitiesAndTheAddRow() throws Exception {
        startWithCities();

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            titles.add(text(row(i), R.id.title));
        }
        assertEquals("[" + app.getString(R.string.city_current_pos) + ", A, B, "
                + app.getString(R.string.city_add_pos) + "]", titles.toString());
        assertEquals("Shanghai", text(row(0), R.id.current_pos_tv));
        assertTrue(server.requests().get(0).startsWith("/route/location-service/geodecoder?lat=31.2304000000&lng=121.4737000000"));
    }

    @Test
    public void aCityFoundBySearchIsAddedAfterTheUsersCities() throws Exception {
        WeatherLocationActivity activity = startWithCities();
        Intent asked = tapAdd(activity);
        ActivityController<SearchLocationActivity> search = Robolectric.buildActivity(SearchLocationActivity.class,
                asked).setup().visible();
        RecyclerView found = search.get().findViewById(R.id.recycler_view);

        ((EditText) search.get().getSupportActionBar().getCustomView().findViewById(R.id.keyword)).setText("bei");
        assertTrue(MainLooperWaits.until(() -> found.getAdapter().getItemCount() == 2));
        found.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        found.layout(0, 0, 480, 800);
        assertEquals("Beijing", text(found.findViewHolderForAdapterPosition(0).itemView, R.id.title));
        View beihai = found.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Beihai", text(beihai, R.id.title));
        beihai.performClick();

        assertTrue(search.get().isFinishing());
        shadowOf(activity).receiveResult(asked, shadowOf(search.get()).getResultCode(), shadowOf(search.get()).getResultIntent());
        assertTrue(MainLooperWaits.until(() -> "A:B:Beihai".equals(cities())));
        assertEquals(app.getString(R.string.location_add_success_content), dialogMessage());
    }

    @Test
    public void aCityAlreadyListedShowsTheExistsDialogAndWritesNothing() throws Exception {
        WeatherLocationActivity activity = startWithCities();
        Intent search = tapAdd(activity);

        shadowOf(activity).receiveResult(search, Activity.RESULT_CANCELED, new Intent().putExtra("data", "B"));

        assertEquals("B is already in your list.", dialogMessage());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A:B", cities());
    }

    @Test
    public void aCityAddedStaysInTheListWhenAnotherIsRemoved() throws Exception {
        WeatherLocationActivity activity = startWithCities();
        Intent search = tapAdd(activity);
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("data", "Beihai"));
        assertTrue(MainLooperWaits.until(() -> "A:B:Beihai".equals(cities())));

        row(1).findViewById(R.id.action).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_submit).performClick();

        assertTrue(MainLooperWaits.until(() -> "B:Beihai".equals(cities())));
        assertEquals("Beihai", text(row(2), R.id.title));
    }

    @Test
    public void removingACityWritesTheRest() throws Exception {
        startWithCities();

        row(1).findViewById(R.id.action).performClick();
        assertEquals("Remove A?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_title)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_submit).performClick();

        assertTrue(MainLooperWaits.until(() -> "B".equals(cities())));
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
