/*
 * Lets the user type a city keyword and pick one match, then returns the chosen name to the
 * caller. Each edit to the action-bar input calls searchLocation. That method cancels the request
 * still in flight, then either empties the list or sends a signed GET query through the
 * application's shared Volley queue. The reply fills SearchAdapter, whose rows carry their city
 * string as a view tag. Tapping a row hands that string back in the result intent under "data" and
 * finishes the activity. pendingRequest is the only state carried from one search to the next.
 */
package com.torsazo.companion.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import companion.misc.BaseTabActivity;
import companion.misc.ApplicationUtil;
import companion.misc.JsonStringRequest;
import companion.misc.JsonUtils;
import companion.misc.LogManager2;

/**
 * 城市查找
 */
public class SearchLocationActivity extends BaseTabActivity implements View.OnClickListener {

    private EditText searchInput;
    private RecyclerView resultList;
    private SearchAdapter adapter;
    /**
     * Request most recently queued by searchLocation. It is cancelled before the next search
     * starts, so a slower reply for older text cannot overwrite the list shown for newer text.
     */
    private Request<?> pendingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
    }

    private void initViews() {
        // The search field and its clear and cancel buttons belong to a custom action-bar view, so
        // they are looked up in customBar and not in the content layout.
        View customBar = View.inflate(this, R.layout.search_action_bar, null);
        setCustomActionBarView(customBar);
        searchInput = (EditText) customBar.findViewById(R.id.keyword);
        customBar.findViewById(R.id.btn_clear).setOnClickListener(this);
        customBar.findViewById(R.id.btn_cancel).setOnClickListener(this);
        resultList = (RecyclerView) findViewById(R.id.recycler_view);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchAdapter();
        resultList.setAdapter(adapter);
        // The chosen city goes back in the "data" extra. The weather location screen acts on
        // request code 100 and a non-null intent alone, so the result code set here does not
        // decide whether the city is added.
        adapter.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(View view, String data) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("data", data);
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every edit starts a new search with no delay, including the clear button emptying
            // the field. Each keystroke therefore sends its own request.
            @Override
            public void afterTextChanged(Editable s) {
                searchLocation(s.toString());
            }
        });
        // Focus and the soft keyboard come up at once, so typing can start without a tap.
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, 0);
    }

    private void setCustomActionBarView(View view) {
        ActionBar actionBar = getSupportActionBar();
        // With no support action bar, the custom view is simply not shown. Passing only
        // DISPLAY_SHOW_CUSTOM to setDisplayOptions also turns off the title and home display
        // options.
        if (actionBar != null && view != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);
        }
    }

    /**
     * The previous query is cancelled first, so clearing the text also drops a reply still in
     * flight. Empty text clears the list without any network call.
     */
    private void searchLocation(String keyword) {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        if (TextUtils.isEmpty(keyword)) {
            adapter.clear();
            return;
        }

        long timestamp = System.currentTimeMillis();
        // is_oversea is true only when the app reports an overseas setting and the locale is not
        // Taiwan. For example, if both checks are true, the result is false.
        boolean isOverseas = ApplicationUtil.isOverseas(this) && !ApplicationUtil.isTaiwanLocale();
        // Every parameter value is URL-encoded as UTF-8. The token is signed from the same
        // timestamp that is sent beside it, so both come from one currentTimeMillis reading.
        final String url = "http://m.weather-api.example/api/extra?location=" + urlEncode(keyword)
                + "&timestamp=" + urlEncode(String.valueOf(timestamp))
                + "&token=" + urlEncode(createSignToken(timestamp))
                + "&path=" + urlEncode("weather/fetchCityList")
                + "&task=" + urlEncode("public.weather")
                + "&is_oversea=" + isOverseas;
        JsonStringRequest jsonStringRequest = new JsonStringRequest(Request.Method.GET, url, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResults(response);
                    }

                    // A failed status, a null list or an empty list each clear the results, so no
                    // rows from an earlier keyword are left behind.
                    public void parseResults(String response) {
                        LocationResponseBean responseBean = JsonUtils.fromJson(response,
                                LocationResponseBean.class);
                        List<String> locations = responseBean.getContent();
                        if (!responseBean.isSuccess() || locations == null || locations.isEmpty()) {
                            adapter.clear();
                        } else {
                            adapter.setItems(locations);
                        }
                    }
                }, new Response.ErrorListener() {

            // Errors also empty the list and show a short network-error toast. The log falls back
            // to a fixed message when Volley gives none.
            @Override
            public void onErrorResponse(VolleyError error) {
                adapter.clear();
                Toast.makeText(getBaseContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
                LogManager2.logMessage("SearchLocationActivity", error.getMessage() == null ? "search location error." : error.getMessage());
            }
        });
        ((CompanionApplication) getApplicationContext()).appRequestQueue.add(jsonStringRequest);
        pendingRequest = jsonStringRequest;
    }

    /**
     * Returns an empty string if the encoder rejects the charset name. UTF-8 is a charset every
     * Java platform must support.
     */
    private String urlEncode(String value) {
        String result = "";
        try {
            result = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        return result;
    }

    /**
     * Signs the request with the MD5 of a fixed prefix plus the decimal timestamp, written as
     * lowercase hex. A byte 0x0a becomes "0a" through the padding check, and a byte -1 becomes
     * "ff", so the 16-byte digest always gives 32 characters. Returns null if MD5 or UTF-8 is
     * unavailable.
     */
    private String createSignToken(long timestamp) {
        String keyWord = "YOUR_TOKEN_SALT" + timestamp;
        String result = null;
        byte[] bytes;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] utf8Bytes = keyWord.getBytes("UTF-8");
            bytes = messageDigest.digest(utf8Bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return result;
        }

        StringBuilder hexStringBuilder = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            if ((b & 0xff) < 0x10) {
                hexStringBuilder.append("0");
            }
            hexStringBuilder.append(Integer.toHexString(0xFF & b));
        }
        result = hexStringBuilder.toString();

        return result;
    }

    /**
     * Cancel closes the screen without setting any result data. Clear empties the field, and
     * through the text watcher that also cancels any pending query and empties the list.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_cancel) {
            finish();
        } else if (viewId == R.id.btn_clear) {
            searchInput.setText("");
        }
    }

    /**
     * Holds its own copy of the city strings. One click listener serves every row and reads the
     * city back from the tag that onBindViewHolder puts on the row.
     */
    class SearchAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private List<String> items = new ArrayList<>();
        private OnItemClickListener listener = null;

        public void setItems(List<String> data) {
            items.clear();
            if (data != null) {
                items.addAll(data);
            }
            notifyDataSetChanged();
        }

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, (String) v.getTag());
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_location, parent, false);
            item.setOnClickListener(this);
            SearchViewHolder holder = new SearchViewHolder(item);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SearchViewHolder myHolder = (SearchViewHolder) holder;
            // The tag and the divider must be set on every bind, because a recycled row may come
            // from another position. Only the last row hides its divider.
            myHolder.rootView.setTag(items.get(position));
            myHolder.titleView.setText(items.get(position));
            if (position == items.size() - 1) {
                myHolder.rootView.findViewById(R.id.divider).setVisibility(View.GONE);
            } else {
                myHolder.rootView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static class SearchViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView titleView;

        public SearchViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    interface OnItemClickListener {
        void onItemClick(View view, String data);
    }

}
