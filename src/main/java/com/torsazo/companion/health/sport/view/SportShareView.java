/*
 * Renders one sport record as a shareable card: a title, a start-to-end time summary, a list of up
 * to five formatted data values, and a large container that shows the sport view with its overlay.
 * onFinishInflate loads resources, finds the child views and wires the container's listeners, so
 * bindData relies on inflation having finished. A non-null view model subscribes the view to
 * account preference changes so the login button shows the current nickname, account name or a
 * not-logged-in string; a null model unsubscribes it. Screenshots come from the drawing cache,
 * deferred through the container when it holds a sport view, and static helpers let collaborating
 * listener and task classes reach the private capture, merge and login-report steps.
 */
package com.torsazo.companion.health.sport.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torsazo.companion.health.sport.data.pojo.SportDataType;
import com.torsazo.log.Properties;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mms.AccountPreferences;
import mms.DataReceiver;
import mms.DataTypeStyle;
import mms.DefaultMapOverlay;
import mms.EventTracker;
import mms.MapOverlay;
import mms.OverlayStyle;
import mms.ShareCaptureCallback;
import mms.ShareCaptureTask;
import mms.ShareImageInsertedListener;
import mms.ShareLoginClickListener;
import mms.ShareMapOverlayUpdatedListener;
import mms.ShareOverlayCallback;
import mms.ShareOverlayListener;
import mms.SportRecord;
import mms.SportResources;
import mms.SportTypeDetails;
import mms.SportValueFormatter;
import mms.ViewModel;
import mms.ViewModelView;

public class SportShareView extends ViewModelView<SportRecord>
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keys for each detail row map; their order matches itemViewIds, so SimpleAdapter binds the
     * key at index i to the view id at index i.
     */
    private static final String[] itemKeys = {"icon", "type", "value", "unit"};
    /**
     * Same pairing for the extra value rows: "value" goes to R.id.value and "unit" to R.id.unit.
     */
    private static final String[] valueKeys = {"value", "unit"};
    private static final int[] itemViewIds = {
            R.id.icon,
            R.id.type,
            R.id.value,
            R.id.unit
    };
    private static final int[] valueViewIds = {
            R.id.value,
            R.id.unit
    };

    /**
     * Set in onFinishInflate; bindData dereferences it, so binding data before inflation has
     * finished throws.
     */
    private SportResources sportResources;

    TextView nameView;
    TextView summaryView;
    ListView listView;
    ListView extraListView;
    Button loginButton;
    LargeSportContainer largeContainer;

    /**
     * Static entry points that hand outside classes the private merge, login-report and capture
     * methods of the given view.
     */
    public static Bitmap mergeBitmapsOf(SportShareView view, int width, int height, Bitmap[] bitmaps) {
        return view.mergeBitmaps(width, height, bitmaps);
    }

    public static void reportLoginState(SportShareView view) {
        view.reportLogin();
    }

    /**
     * Grabbing the graphic to create sport graphics
     */
    public static Bitmap captureView(SportShareView view) {
        return view.captureBitmap();
    }

    public SportShareView(Context context) {
        super(context);
    }

    public SportShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SportShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setViewModel(ViewModel<SportRecord> viewModel) {
        super.setViewModel(viewModel);
        // A non-null model subscribes this view and refreshes the button text at once; clearing
        // the model unsubscribes, so preference changes stop calling back into a view with no
        // model.
        if (viewModel != null) {
            AccountPreferences.get(getContext())
                    .registerListener(this);
            updateUsername();
        } else {
            AccountPreferences.get(getContext())
                    .unregisterListener(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Loaded once here because bindData reads its type details and type styles for every
        // record.
        sportResources = SportResources.from(getResources());
        initViews();
    }

    private MapOverlay createOverlayConfig() {
        MapOverlay overlayConfig = new DefaultMapOverlay(getContext());
        overlayConfig.setStyle(
                        new OverlayStyle()
                                .setColors(2131558507, Color.WHITE)
                                .setLogos(R.drawable.mapbox_logo_icon, R.drawable.mapbox_logo_helmet)
                                .setMargins(0.1f, 0.1f, 1.2f, 0.1f)
                );
        return overlayConfig;
    }

    /**
     * Each findViewById result is cast without a check, so the inflated layout must hold these ids
     * with these view types or a ClassCastException or NullPointerException follows.
     */
    private void initViews() {
        // Share pager
        largeContainer = (LargeSportContainer) findViewById(R.id.share_pager);

        // Must run after largeContainer is assigned, since it registers the overlay, map-update
        // and image listeners on it.
        setupContainer();

        // Share details
        nameView = (TextView) findViewById(R.id.sport_name);
        loginButton = (Button) findViewById(R.id.login_signout);
        summaryView = (TextView) findViewById(R.id.summary);
        listView = (ListView) findViewById(R.id.list_view);
        extraListView = (ListView) findViewById(R.id.value_list_view);

        loginButton.setOnClickListener(
                new ShareLoginClickListener(this));
    }

    private void setupContainer() {
        largeContainer.setOverlayListeners(createOverlayConfig(),
                new ShareOverlayListener(this),
                new ShareOverlayCallback(this));
        largeContainer.setOnMapOverlayUpdatedListener(
                new ShareMapOverlayUpdatedListener(this));
        largeContainer.setOnImageInsertedListener(
                new ShareImageInsertedListener(this));
    }

    @Override
    public void bindData(DataReceiver<SportRecord> receiver, SportRecord item) {
        // A null or invalid record returns early, leaving whatever was bound before on screen.
        if (item == null || item.invalid) {
            return;
        }
        // Expects the type map to hold the record's sport type; a missing entry leaves sportType
        // null and the next line throws.
        SportTypeDetails sportType = sportResources.getTypeDetails().get(item.sportType);
        nameView.setText(sportType.name);

        // Yields text shaped like "yy/MM/dd HH:mm - HH:mm"; the end shows only its clock time, so
        // a session that passes midnight does not show its end date.
        String summary = formatDateTime(item.startTime)
                + " - "
                + formatTime(item.endTime);
        summaryView.setText(summary);
        largeContainer.setSportData(item);

        List<Map<String, Object>> items = new ArrayList<>();
        List<Map<String, Object>> values = new ArrayList<>();

        // Walks the enum in declaration order, so when a list is full the later data types present
        // in the record are dropped.
        for (SportDataType dataType : SportDataType.values()) {
            if (item.hasData(dataType)) {
                DataTypeStyle styleResources =
                        sportResources.getTypeStyles().get(dataType);
                final double value = item.getValue(dataType);

                // Summary types go to the extra list as value and unit only; other types go to the
                // main list with icon and label; each list stops accepting entries once it holds
                // five.
                if (isSummaryType(dataType)) {
                    if (values.size() < 5) {
                        Map<String, Object> itemMap = new HashMap<>();
                        itemMap.put("value",
                                SportValueFormatter.format(getContext(), value, styleResources.format));
                        itemMap.put("unit",
                                getResources().getString(styleResources.unitRes));
                        values.add(itemMap);
                    }
                } else {
                    if (items.size() < 5) {
                        Map<String, Object> itemMap = new HashMap<>();
                        itemMap.put("icon", styleResources.icon);
                        itemMap.put("type",
                                getResources().getString(styleResources.typeRes));
                        itemMap.put("value",
                                SportValueFormatter.format(getContext(), value, styleResources.format));
                        itemMap.put("unit",
                                getResources().getString(styleResources.unitRes));
                        items.add(itemMap);
                    }
                }
            }
        }

        SimpleAdapter adapter = new SimpleAdapter(getContext(),
                items, R.layout.sports_share_item, itemKeys, itemViewIds);
        listView.setAdapter(adapter);
        // Rows are display only, so the list is disabled against touch.
        listView.setEnabled(false);
        // With no summary values the extra list is removed from the layout, so a previous record's
        // adapter is not left visible.
        if (values.isEmpty()) {
            extraListView.setVisibility(GONE);
        } else {
            SimpleAdapter valueAdapter = new SimpleAdapter(getContext(),
                    values, R.layout.sports_share_extra_item, valueKeys, valueViewIds);
            extraListView.setAdapter(valueAdapter);

            extraListView.setVisibility(VISIBLE);
            extraListView.setEnabled(false);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the nickname key refreshes the button; changes under any other key are ignored.
        if ("key_nick_name".equals(key)) {
            updateUsername();
        }
    }

    private boolean isSummaryType(SportDataType dataType) {
        return false;
    }

    private static String formatDateTime(long timeMillis) {
        // Locale.ENGLISH with a fixed numeric pattern; the calendar still uses the device's
        // default time zone.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(timeMillis);
        return DateFormat.format("yy/MM/dd HH:mm", calendar).toString();
    }

    private static String formatTime(long timeMillis) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(timeMillis);
        return DateFormat.format("HH:mm", calendar).toString();
    }

    /**
     * With a sport view present, the capture is queued through runWhenIdle and the callback fires
     * later; otherwise the callback runs right away on the calling thread.
     */
    public void captureScreenshot(@NonNull ShareCaptureCallback callback) {
        if (largeContainer.hasSportView()) {
            largeContainer.runWhenIdle(new ShareCaptureTask(this, callback));
        } else {
            callback.onCaptured(this, captureBitmap());
        }
    }

    private Bitmap captureBitmap() {
        // The cache bitmap is copied into an immutable ARGB_8888 bitmap before
        // destroyDrawingCache, so the returned bitmap outlives the released cache.
        buildDrawingCache(true);
        Bitmap bitmap = getDrawingCache(true)
                .copy(Bitmap.Config.ARGB_8888, false);
        destroyDrawingCache();

        return bitmap;
    }

    private Bitmap mergeBitmaps(int width, int height, Bitmap... bitmaps) {
        // Each bitmap is drawn at the origin in argument order, so later ones cover earlier ones
        // and anything beyond width by height is clipped; an empty array yields a fully
        // transparent bitmap.
        Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        for (Bitmap bmp : bitmaps) {
            canvas.drawBitmap(bmp, 0, 0, null);
        }
        return dest;
    }

    private void updateUsername() {
        // Before inflation loginButton is still null, so a setViewModel call made that early
        // changes nothing.
        if (loginButton != null) {
            AccountPreferences accountPreferences = AccountPreferences.get(getContext());
            String username = accountPreferences.getNickName();
            // Falls back from nickname to account name to the not-logged-in string, so the button
            // never shows empty text.
            if (TextUtils.isEmpty(username)) {
                username = accountPreferences.getAccountName();
            }
            if (TextUtils.isEmpty(username)) {
                username = getResources().getString(R.string.account_not_login);
            }
            loginButton.setText(username);
        }
    }

    private void reportLogin() {
        if (loginButton != null) {
            // Login state is inferred from the button text: logged in unless the text equals the
            // not-logged-in string, so a nickname identical to that string is reported as logged
            // out.
            boolean isLogin = !TextUtils.equals(loginButton.getText().toString(),
                    getResources().getString(R.string.account_not_login));
            Properties properties = new Properties();
            properties.put("login", isLogin);
            EventTracker.getInstance().track("health_sports_username", properties);
        }
    }
}
