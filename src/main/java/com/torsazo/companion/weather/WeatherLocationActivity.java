/*
 * Shows and edits the list of weather cities stored on the connected watch. On start, if the
 * transmission client is connected, LoadLocationsTask reads one node's data items in the
 * background and splits the stored colon-joined string. It builds the rows: a current-location
 * row, then the saved cities, then an add row. The callback keeps the node id for later loads,
 * asks a geodecoder service for the phone's current city to fill the first row, and passes the
 * rows to CityAdapter. Adding a city (through SearchLocationActivity, request code 100), removing
 * one and dragging one each rewrite the whole saved string through WeatherLocationDataItemUtil.
 * Each of these actions first checks that the connection is still up.
 */
package com.torsazo.companion.weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.weather.WeatherLocationDataItemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import companion.misc.BaseTabActivity;
import companion.misc.ConfirmDialog;
import companion.misc.ConnectedResult;
import companion.misc.DataItem;
import companion.misc.DataItemBuffer;
import companion.misc.ApplicationUtil;
import companion.misc.DragStartListener;
import companion.misc.DragViewHolder;
import companion.misc.GeoResponse;
import companion.misc.ItemDragCallback;
import companion.misc.ItemMoveAdapter;
import companion.misc.JsonStringRequest;
import companion.misc.JsonUtils;
import companion.misc.LatLng;
import companion.misc.LocationService2;
import companion.misc.LogManager2;
import companion.misc.SettingsStore;

/**
 * 天气城市管理
 */
public class WeatherLocationActivity extends BaseTabActivity implements DragStartListener {
    private RecyclerView recyclerView;
    private CityAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ItemTouchHelper touchHelper;
    private View disconnectedView;
    private ProgressBar progressBar;
    private LoadLocationsTask loadTask;
    /**
     * Node whose data items hold the city list. It stays null until a load sets it, and while it
     * is null the task looks up the local node itself.
     */
    private String nodeId;
    private String currentCity;

    /**
     * A null or empty result only hides the progress bar and keeps the earlier rows and node id. A
     * completed build always holds at least the current-location and add rows.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationsLoaded(List<LocationItem> locations, String loadedNodeId) {
            progressBar.setVisibility(View.GONE);
            if (locations == null || locations.size() == 0) {
                return;
            }
            nodeId = loadedNodeId;
            // The city lookup is asynchronous. Volley delivers its reply on the main thread later,
            // after setItems below has filled the adapter.
            requestCityName();
            adapter.setItems(locations);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_manage);
        initViews();
    }

    private void initViews() {
        setTitle(R.string.title_weather);
        disconnectedView = findViewById(R.id.view_disconnected);
        TextView disconnectedHint = (TextView) findViewById(R.id.text_disconnected_second);
        disconnectedHint.setText(R.string.weather_location_empty_message);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        adapter = new CityAdapter(this);
        // ItemDragCallback is built on the adapter, so moves reported by the touch helper reach
        // CityAdapter.onItemMove. Drags themselves are started through onStartDrag from the row
        // handles.
        ItemTouchHelper.Callback callback = new ItemDragCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void showDisconnected(boolean disconnected) {
        if (disconnected) {
            disconnectedView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            disconnectedView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns the phone's last location into a city name. The coordinates go into the query with ten
     * decimals. Overseas the name is the city alone; otherwise city and sublocality are joined
     * with no separator. Every row with id 0, which is the current-location row that
     * LoadLocationsTask builds, takes that name.
     */
    private void requestCityName() {
        LatLng latLng = LatLng.fromLocation(LocationService2.getInstance().getLocation().getRawLocation());
        String url = String.format(
                "http://m.weather-api.example/route/location-service/geodecoder?lat=%1$.10f&lng=%2$.10f&high_precision=false",
                latLng.getLatitude(), latLng.getLongitude());
        JsonStringRequest request = new JsonStringRequest(
                Request.Method.GET, url, null,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        parseCityResponse(response);
                    }

                    public void parseCityResponse(String response) {
                        GeoResponse geoResponse = JsonUtils.fromJson(response, GeoResponse.class);
                        LogManager2.logMessage("WeatherLocationActivity", "location city response is " + geoResponse.toString());
                        if (ApplicationUtil.isOverseas(WeatherLocationActivity.this)) {
                            currentCity = geoResponse.city;
                        } else {
                            currentCity = geoResponse.city + geoResponse.sublocality;
                        }
                        for (LocationItem item : adapter.items) {
                            if (item.id == 0L) {
                                item.city = currentCity;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogManager2.logError("WeatherLocationActivity", error.getMessage() == null ? "location to city error." : error.getMessage());
            }
        }
        );
        ((CompanionApplication) getApplicationContext()).appRequestQueue.add(request);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Runs on every start, so the list is reloaded each time the screen becomes visible. When the
     * connection is down, only the disconnected view is shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (TransmitionClient.getInstance().isConnected()) {
            showDisconnected(false);
            progressBar.setVisibility(View.VISIBLE);
            // A new task is created whenever none is held, and it receives the node id stored by
            // the last load.
            if (loadTask == null) {
                loadTask = new LoadLocationsTask(getApplicationContext(), TorsazoClient.getInstance(), locationCallback, nodeId);
            }
            loadTask.execute();
        } else {
            showDisconnected(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An AsyncTask instance can execute only once. Clearing the field here lets the next
        // onStart build a fresh task, and cancelling it keeps deliverResult from calling back.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        layoutManager = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the one the add row uses to open SearchLocationActivity. Any result
        // with a non-null intent is treated as a chosen city.
        if (requestCode == 100 && data != null) {
            String result = data.getStringExtra("data");
            addLocation(result);
        }
    }

    /**
     * Writes the whole user list as one colon-joined string to the data item. The new row is also
     * put into the adapter, just before the add row.
     */
    private void addLocation(String location) {
        // Each check shows its own message: a toast when disconnected, and a dialog when the name
        // is already listed.
        if (!isConnected2()) {
            return;
        }

        if (isLocationExists(location)) {
            return;
        }

        // The saved string is built from the rows already present, with the new name appended.
        // With no saved cities it is just the new name. For example, "Paris:Rome" plus "Oslo"
        // becomes "Paris:Rome:Oslo".
        String oldLocations = joinLocations(adapter.getItems());
        String newLocations = TextUtils.isEmpty(oldLocations) ? location : oldLocations + ":" + location;
        WeatherLocationDataItemUtil.putDataItem(TorsazoClient.getInstance(), newLocations);

        List<LocationItem> items = adapter.getItems();
        int insertAt = items.size();
        // nextId ends one past the largest id, and insertAt ends at the last add row, so the new
        // city gets a unique stable id. With the current row 0, cities 1 and 2 and the add row 3,
        // the new row gets id 4 and goes in at index 3, just above the add row.
        long nextId = 0L;
        for (int i = 0; i < items.size(); i++) {
            nextId = Math.max(nextId, items.get(i).id + 1);
            if (items.get(i).type == 2) {
                insertAt = i;
            }
        }
        LocationItem added = new LocationItem();
        added.id = nextId;
        added.city = location;
        added.type = 1;
        items.add(insertAt, added);
        adapter.notifyDataSetChanged();
        // The drag range must be recomputed, because the add row has moved down one place.
        adapter.setDragRange();

        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitleAndContent(getResources().getString(R.string.location_add_success_title),
                getResources().getString(R.string.location_add_success_content));
        dialog.setCancelText(getResources().getString(R.string.dialog_optimise_cancel));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

            @Override
            public void onSubmit() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    /**
     * Compares the exact name against every row's city, including the current-location row.
     * Picking the city already shown as the current position therefore also counts as a duplicate.
     * Only the first match shows the dialog.
     */
    private boolean isLocationExists(String newLocation) {
        boolean result = false;
        for (LocationItem item : adapter.getItems()) {
            if (!newLocation.equals(item.city)) {
                continue;
            }

            final ConfirmDialog dialog = new ConfirmDialog(this, true);
            dialog.setTitleAndContent(getResources().getString(R.string.weather_location_exists_title),
                    String.format(getResources().getString(R.string.weather_location_exists_content), newLocation));
            dialog.setCancelText(getResources().getString(R.string.dialog_optimise_cancel));
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

                @Override
                public void onSubmit() {
                    dialog.dismiss();
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();
            result = true;
            break;
        }

        return result;
    }

    private boolean isConnected2() {
        if (!TransmitionClient.getInstance().isConnected()) {
            Toast.makeText(getApplicationContext(), R.string.card_lose_connection, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Rows of type 0 and 2 are skipped, so the stored string holds the saved cities in on-screen
     * order, joined by colons. A list with no saved cities gives an empty string.
     */
    private String joinLocations(List<LocationItem> source) {
        List<LocationItem> locations = new ArrayList<>();
        for (LocationItem city : source) {
            if (city.type == 0 || city.type == 2) {
                continue;
            }
            locations.add(city);
        }
        String result = "";
        if (locations != null && !locations.isEmpty()) {
            for (int i = 0; i < locations.size(); i++) {
                if (i == 0) {
                    result += locations.get(i).city;
                } else {
                    result += ":" + locations.get(i).city;
                }
            }
        }
        return result;
    }

    /**
     * Uses each row's id as its stable id. dragStart and dragEnd mark the span where rows may be
     * dragged, and they are recomputed after every change to the list.
     */
    public class CityAdapter extends ItemMoveAdapter {

        private final List<LocationItem> items = new ArrayList<>();
        private final DragStartListener host;
        private final TorsazoApiClient apiClient;
        private int dragStart;
        private int dragEnd;

        public CityAdapter(DragStartListener ds) {
            setHasStableIds(true);
            apiClient = TorsazoClient.getInstance();
            host = ds;
        }

        public void setItems(List<LocationItem> data) {
            items.clear();
            if (data != null) {
                items.addAll(data);
            }
            notifyDataSetChanged();
            setDragRange();
        }

        /**
         * dragStart ends at the last type 0 row, or 0 if there is none. dragEnd ends one above the
         * last add row, or at the last index if there is none. For a current row, two cities and
         * an add row, that gives start 0 and end 2.
         */
        @Override
        public void setDragRange() {
            dragStart = 0;
            dragEnd = getItemCount() - 1;

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).type == 0 && dragStart <= i) {
                    dragStart = i;
                }
                if (items.get(i).type == 2) {
                    dragEnd = i - 1;
                }
            }
        }

        @Override
        public int getEnd() {
            return dragEnd;
        }

        @Override
        public int getStart() {
            return dragStart;
        }

        public List<LocationItem> getItems() {
            return items;
        }

        @Override
        public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_weather_city, parent, false);
            return new CityViewHolder(item);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each row type sets its own visibility and listeners on every bind, because a
            // recycled row may have held another type.
            final CityViewHolder realHolder = (CityViewHolder) holder;
            final LocationItem item = items.get(position);

            if (2 == item.type) {
                realHolder.rootView.setBackgroundColor(Color.TRANSPARENT);
                realHolder.divider.setVisibility(View.GONE);
            } else {
                realHolder.rootView.setBackgroundColor(Color.WHITE);
                realHolder.divider.setVisibility(View.VISIBLE);
            }

            if (1 == item.type) {
                realHolder.dragButton.setVisibility(View.VISIBLE);
            } else {
                realHolder.dragButton.setVisibility(View.GONE);
            }

            if (item.type == 0) {
                realHolder.currentPosView.setVisibility(View.VISIBLE);
            } else {
                realHolder.currentPosView.setVisibility(View.GONE);
            }

            if (1 == item.type) {
                realHolder.titleView.setText(item.city);
                realHolder.dragButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.card_order_tip), Toast.LENGTH_SHORT).show();
                    }
                });
                realHolder.removeButton.setBackgroundResource(R.drawable.ic_appsdown_selector);
                realHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isConnected2()) {
                            return;
                        }
                        // The position is read when the remove button is pressed, before the
                        // dialog opens, and is used unchanged when the removal is confirmed.
                        final int adapterPosition = realHolder.getAdapterPosition();
                        final ConfirmDialog dialog = new ConfirmDialog(WeatherLocationActivity.this);
                        dialog.setTitleAndContent(
                                String.format(getResources().getString(R.string.city_remove_title), item.city),
                                getResources().getString(R.string.city_remove_message));
                        dialog.setButtonTexts(
                                getResources().getString(R.string.city_cancel_remove),
                                getResources().getString(R.string.city_remove));
                        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onCancel() {
                                dialog.dismiss();
                            }

                            @Override
                            public void onSubmit() {
                                dialog.dismiss();
                                // The connection is checked again on confirm, because it may have
                                // dropped while the dialog was open.
                                if (!isConnected2()) {
                                    return;
                                }
                                items.remove(adapterPosition);
                                String locations = joinLocations(items);
                                // The remaining cities are written back as one string before the
                                // view refreshes.
                                WeatherLocationDataItemUtil.putDataItem(apiClient, locations);
                                notifyDataSetChanged();
                                setDragRange();
                            }
                        });
                        dialog.show();
                    }

                });
                realHolder.dragButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Pressing down on the handle starts the drag through the activity's
                        // ItemTouchHelper. Returning false leaves the event unconsumed for the
                        // view's own handling.
                        if (MotionEventCompat.getActionMasked(event) ==
                                MotionEvent.ACTION_DOWN) {
                            host.onStartDrag(realHolder);
                        }
                        return false;
                    }
                });
            } else if (2 == item.type) {
                realHolder.titleView.setText(R.string.city_add_pos);
                realHolder.removeButton.setBackgroundResource(R.drawable.ic_appsup_selector);
                realHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent search = new Intent(WeatherLocationActivity.this, SearchLocationActivity.class);
                        startActivityForResult(search, 100);
                    }
                });
            } else if (item.type == 0) {
                realHolder.titleView.setText(R.string.city_current_pos);
                realHolder.currentPosView.setText(item.city);
                realHolder.removeButton.setBackgroundResource(R.drawable.ic_localization);
                // The current-location row has no action, so any listener left over from a
                // recycled row is removed.
                realHolder.removeButton.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Ids come from LocationItem.id, which buildLocationItems and addLocation keep distinct
         * within the list.
         */
        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        /**
         * Swaps the two rows and, on success, rewrites the stored string at once. When
         * disconnected it returns false, and the rows stay where they were.
         */
        @Override
        public boolean onItemMove(int from, int to) {
            if (from != to) {
                if (!isConnected2()) {
                    return false;
                }
                Collections.swap(items, from, to);
                notifyItemMoved(from, to);
                String locations = joinLocations(items);
                WeatherLocationDataItemUtil.putDataItem(apiClient, locations);
                return true;
            }
            return false;
        }

        @Override
        public void onItemDismiss(int position) {
        }
    }

    /**
     * Loads the saved cities off the main thread. It may set its own nodeId during the run, and
     * the callback receives that value.
     */
    public static class LoadLocationsTask extends AsyncTask<Void, Void, List<LocationItem>> {
        private Context context;
        private TorsazoApiClient apiClient;
        private LocationCallback callback;
        private String nodeId;

        public LoadLocationsTask(
                Context c,
                TorsazoApiClient c2,
                LocationCallback cb,
                String node) {
            context = c;
            apiClient = c2;
            callback = cb;
            nodeId = node;
        }

        @Override
        protected List<LocationItem> doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }

            // await blocks, which is why this runs in doInBackground. The buffer is released on
            // both return paths that follow.
            DataItemBuffer dataItems = SettingsStore.DATA_API.getDataItems(apiClient).await();
            if (!dataItems.getStatus().isSuccess()) {
                dataItems.release();
                return null;
            }
            // With no node id yet, the local node's id is used, but only when at least one node is
            // connected. If none is, nodeId stays null, every item is skipped below, and only the
            // current and add rows come back.
            if (nodeId == null) {
                ConnectedResult.NodesResult nodesResult = (ConnectedResult.NodesResult) SettingsStore.NODE_API.getConnectedNodes(TorsazoClient.getInstance()).await();
                if (nodesResult.getStatus().isSuccess() && nodesResult.getConnectedNodes().size() > 0) {
                    ConnectedResult.LocalNodeResult localNodeResult = (ConnectedResult.LocalNodeResult) SettingsStore.NODE_API.getLocalNode(TorsazoClient.getInstance()).await();
                    nodeId = localNodeResult.getNode().getId();
                }
            }
            List<String> cities = new ArrayList<>();
            for (DataItem dataItem : dataItems) {
                if (dataItem == null) {
                    continue;
                }
                // only care about DataItems from that node.
                if (!dataItem.getUri().getAuthority().equals(nodeId)) {
                    continue;
                }
                // Each matching item with a non-empty list replaces what earlier items gave, so
                // the last one in buffer order wins.
                List<String> locations = splitLocations(WeatherLocationDataItemUtil.createWeatherLocationFromDataItem(apiClient, dataItem));
                if (locations != null && !locations.isEmpty()) {
                    cities.clear();
                    cities.addAll(locations);
                }
            }
            dataItems.release();
            List<LocationItem> cityData = buildLocationItems(cities);
            return cityData;
        }

        @Override
        protected void onPostExecute(List<LocationItem> locations) {
            super.onPostExecute(locations);
            deliverResult(locations);
        }

        protected void deliverResult(List<LocationItem> locations) {
            if (isCancelled()) {
                return;
            }
            if (callback != null) {
                callback.onLocationsLoaded(locations, nodeId);
            }
        }

        /**
         * Returns null for null or empty text, and one entry when there is no colon. Otherwise it
         * returns the split parts: "Paris:Rome" gives [Paris, Rome], and that Arrays.asList view
         * cannot change size.
         */
        private List<String> splitLocations(String locations) {
            List<String> result = null;
            if (TextUtils.isEmpty(locations)) {
                return result;
            }
            result = new ArrayList<>();
            if (!locations.contains(":")) {
                result.add(locations);
            } else {
                result = Arrays.asList(locations.split(":"));
            }
            return result;
        }

        /**
         * Ids follow list position: the current row is 0, the cities are 1 to n, and the add row
         * takes n+1 from items.size(). With two cities that gives 0, 1, 2 and 3. The current row's
         * city starts empty and is filled later by requestCityName.
         */
        private List<LocationItem> buildLocationItems(List<String> data) {
            List<LocationItem> items = new ArrayList<>();
            LocationItem currentCity = new LocationItem();
            currentCity.id = 0L;
            currentCity.city = "";
            currentCity.type = 0;
            items.add(currentCity);

            if (data != null && !data.isEmpty()) {
                for (int i = 0; i < data.size(); i++) {
                    LocationItem city = new LocationItem();
                    city.id = i + 1;
                    city.city = (data.get(i));
                    city.type = 1;
                    items.add(city);
                    LogManager2.logMessage("WeatherLocationActivity", "load variable location : " + city.city);
                }
            }
            LocationItem addCity = new LocationItem();
            addCity.id = items.size();
            addCity.city = "";
            addCity.type = 2;
            items.add(addCity);
            return items;
        }
    }

    /**
     * Looks up each child view once, so a bind only has to set values.
     */
    static class CityViewHolder extends DragViewHolder {
        View rootView;
        TextView titleView;
        TextView currentPosView;
        ImageButton removeButton;
        ImageButton dragButton;
        View divider;

        public CityViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.title);
            currentPosView = (TextView) itemView.findViewById(R.id.current_pos_tv);
            removeButton = (ImageButton) itemView.findViewById(R.id.action);
            dragButton = (ImageButton) itemView.findViewById(R.id.order);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Row model shared by the loader and the adapter. id also serves as the RecyclerView stable id
     * and marks the current-location row when it is 0.
     */
    public static class LocationItem {
        long id;
        // city name
        String city;
        // 0 for current location item, 1 for normal city item, 2 for adding city item.
        int type;
    }

    /**
     * Called on the main thread from onPostExecute with the built rows and the node id the task
     * used, which may still be null.
     */
    interface LocationCallback {
        void onLocationsLoaded(List<LocationItem> locations, String nodeId);
    }

}
