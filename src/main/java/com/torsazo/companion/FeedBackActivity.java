/*
 * Collects a feedback category, free text and an optional mail address, combines them with device
 * and network details into JSON, and posts that through the application's Volley request queue.
 * The category is picked in a dialog built on TypeLvAdapter, whose rows share the selected index
 * mCheckedIndex with the activity; that index becomes mType only when the dialog is confirmed. The
 * log yes and no buttons set mIsUploadLog and ask the watch, through TransmitionClient, for its
 * log size. After a successful post, a set flag also asks the watch for its reports before the
 * activity closes. Submit requires a category first and then non-empty text.
 */
package com.torsazo.companion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.companion.base.BaseActivity;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.util.DeviceIdUtil;

import mms.btw;
import mms.bue;
import mms.buf;
import mms.bug;
import mms.bym;
import mms.cqx;

public class FeedBackActivity extends BaseActivity {
    private static final String ACTION_WATCH_LOG_UPLOAD = "action.watch.log.upload";
    private static final String FEEDBACK_UPLOAD_URL = "https://heartbeat.example/feedback";
    private static final String TAG = "FeedBackActivity";
    Button mCommitBtn;
    EditText mFeedbackContent;
    private EditText mFeedbackMail;
    Button mLogNo;
    Button mLogYes;
    ProgressBar progress;
    /**
     * Category titles from a string array resource; the dialog rows and the index in mCheckedIndex
     * both refer to this array.
     */
    String[] mTypeTitle;
    TextView mTitle = null;
    ListView mTypeLv = null;
    TypeLvAdapter mTypeLvAdapter = null;
    /**
     * Set only when the dialog is confirmed with a row checked; submit refuses while it is null or
     * empty.
     */
    String mType = null;
    /**
     * Index of the checked dialog row, or -1 for none. It is also used as the radio button's view
     * id, so the adapter can find the previous selection by id.
     */
    int mCheckedIndex = -1;
    /**
     * Chooses the success path of the upload: when true, the watch is also asked for its reports.
     */
    boolean mIsUploadLog = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2130903087);
        initData();
        initView();
    }

    private void initData() {
        // Icons are matched to the titles by position. getCount uses the title count, so the
        // string array must not hold more titles than this array holds icons, or getView would
        // index past its end.
        int[] iconIds = {2130837950, 2130837998, 2130837922, 2130837964, 2130838099, 2130837996, 2130838043};
        this.mTypeTitle = getResources().getStringArray(2131492868);
        // The activity is passed both as the owner of the shared selection state and as the
        // Context used to inflate rows.
        this.mTypeLvAdapter = new TypeLvAdapter(this, this, iconIds, this.mTypeTitle);
        bug.a();
    }

    private void initView() {
        // mActionBar comes from the base class and may be null, hence the guard.
        if (this.mActionBar != null) {
            this.mActionBar.setTitle(2131165731);
        }
        LinearLayout linearLayout = (LinearLayout) findViewById(2131624158);
        this.progress = (ProgressBar) findViewById(2131624105);
        this.mTitle = (TextView) findViewById(2131624159);
        this.mLogYes = (Button) findViewById(2131624162);
        this.mLogNo = (Button) findViewById(2131624163);
        this.mFeedbackContent = (EditText) findViewById(2131624160);
        this.mFeedbackMail = (EditText) findViewById(2131624161);
        this.mLogYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedBackActivity.this.mLogYes.setBackgroundResource(2130838004);
                FeedBackActivity.this.mLogNo.setBackgroundResource(2130838001);
                // The flag is set only while the watch link reports connected, yet the log-size
                // request is sent either way.
                if (TransmitionClient.getInstance().isConnected()) {
                    FeedBackActivity.this.mIsUploadLog = true;
                }
                TransmitionClient.getInstance().sendAction("/companion/get_log_size");
                Log.v(FeedBackActivity.TAG, "request report size and compress");
            }
        });
        this.mLogNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedBackActivity.this.mLogYes.setBackgroundResource(2130838003);
                FeedBackActivity.this.mLogNo.setBackgroundResource(2130838002);
                // Clearing the flag means a later successful post only shows a toast and finishes,
                // without requesting reports.
                FeedBackActivity.this.mIsUploadLog = false;
                FeedBackActivity.this.mCommitBtn.setText(FeedBackActivity.this.getResources().getString(2131165579));
            }
        });
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh dialog view is inflated on each tap and mTypeLv is repointed at its
                // list. The adapter instance is shared, so an earlier selection stays checked.
                View inflate = LayoutInflater.from(FeedBackActivity.this).inflate(2130903146, (ViewGroup) null);
                final AlertDialog create = new AlertDialog.Builder(FeedBackActivity.this).setView(inflate).create();
                FeedBackActivity.this.mTypeLv = (ListView) inflate.findViewById(2131624400);
                FeedBackActivity.this.mTypeLv.setAdapter(FeedBackActivity.this.mTypeLvAdapter);
                Button button = (Button) inflate.findViewById(2131624280);
                Button button2 = (Button) inflate.findViewById(2131624399);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        create.dismiss();
                    }
                });
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        // Confirm copies the checked title into mType and the header text. With no
                        // row checked it shows the same toast as an empty category on submit, and
                        // the dialog stays open.
                        if (FeedBackActivity.this.mCheckedIndex >= 0) {
                            FeedBackActivity.this.mType = FeedBackActivity.this.mTypeTitle[FeedBackActivity.this.mCheckedIndex];
                            FeedBackActivity.this.mTitle.setText(FeedBackActivity.this.mType);
                            create.dismiss();
                            return;
                        }
                        Toast.makeText(FeedBackActivity.this, FeedBackActivity.this.getResources().getString(2131166201), 0).show();
                    }
                });
                create.show();
            }
        });
        this.mCommitBtn = (Button) findViewById(2131624164);
        this.mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: category first, then non-empty content; the mail field is
                // not checked.
                if (TextUtils.isEmpty(FeedBackActivity.this.mType)) {
                    Toast.makeText(FeedBackActivity.this, FeedBackActivity.this.getResources().getString(2131166201), 0).show();
                } else if (TextUtils.isEmpty(FeedBackActivity.this.mFeedbackContent.getText().toString())) {
                    Toast.makeText(FeedBackActivity.this, FeedBackActivity.this.getResources().getString(2131166203), 0).show();
                } else {
                    // 0 is View.VISIBLE; the bar stays shown until the request fails or the
                    // activity finishes.
                    FeedBackActivity.this.progress.setVisibility(0);
                    String initLogData = FeedBackActivity.this.initLogData();
                    FeedBackActivity.this.sendFeedback(initLogData);
                    // The payload carries the app key and the user's mail, so only its size is logged
                    Log.v(FeedBackActivity.TAG, "feedback sent, length " + initLogData.length());
                }
            }
        });
    }

    /**
     * Sends the string with Volley method 1, which is POST, on the application's shared request
     * queue. The success callback does not read the returned bytes.
     */
    final void sendFeedback(String str) {
        ((CompanionApplication) getApplicationContext()).appRequestQueue.add(new cqx(1, FEEDBACK_UPLOAD_URL, str, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // Without log upload, the activity shows one toast and closes. With it, it shows
                // another toast and asks the watch for its reports before closing.
                if (!FeedBackActivity.this.mIsUploadLog) {
                    Toast.makeText(FeedBackActivity.this.getApplicationContext(), FeedBackActivity.this.getResources().getString(2131165732), 0).show();
                } else {
                    Toast.makeText(FeedBackActivity.this.getApplicationContext(), FeedBackActivity.this.getResources().getString(2131165977), 0).show();
                    TransmitionClient.getInstance().sendAction("/companion/get_reports");
                    Log.v(FeedBackActivity.TAG, "request get report.zip");
                }
                FeedBackActivity.this.finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the activity stays open and the bar is hidden (8 is View.GONE), so
                // the user can submit again.
                Toast.makeText(FeedBackActivity.this.getApplicationContext(), FeedBackActivity.this.getResources().getString(2131166093), 0).show();
                FeedBackActivity.this.progress.setVisibility(8);
            }
        }));
    }

    /**
     * Builds two nested objects: buf holds the values from btw and bym, the mail, device model,
     * network label, OS release and category text. bue wraps buf with the app key, phone device id
     * and further values from bym. fastjson turns the result into the returned string.
     */
    final String initLogData() {
        bue report = new bue();
        buf content = new buf();
        // Each value is read once and reused: userValue fills content.a and report.e, and
        // commonValue fills content.c, report.g and report.i.
        String userValue = btw.a().c();
        String commonValue = bym.a();
        content.a = userValue;
        content.b = this.mFeedbackMail.getText().toString();
        content.c = commonValue;
        content.d = Build.MODEL;
        content.e = getCurrentNetType(getApplicationContext());
        content.f = Build.VERSION.RELEASE;
        // Category and text are joined with a colon, so type Crash and text app closes gives
        // Crash:app closes.
        content.g = this.mType + ":" + this.mFeedbackContent.getText().toString();
        report.a = CompanionApplication.getAppkey();
        report.b = bym.e();
        report.c = "app";
        // The phone device id is fetched twice, once for report.d and once for report.j.
        report.d = DeviceIdUtil.getPhoneDeviceId(getApplicationContext());
        report.e = userValue;
        report.f = bym.d();
        report.g = commonValue;
        report.h = content;
        report.i = commonValue;
        report.j = DeviceIdUtil.getPhoneDeviceId(getApplicationContext());
        report.k = bym.c();
        return JSON.toJSONString(report);
    }

    /**
     * Binds one row per category title, with an icon, the title and a radio button whose checked
     * state follows the activity's mCheckedIndex.
     */
    class TypeLvAdapter extends BaseAdapter {
        private final FeedBackActivity activity;
        private Context context;
        private int[] imageId;
        private String[] typeTitle;

        public TypeLvAdapter(FeedBackActivity feedBackActivity, Context context, int[] imageId, String[] typeTitle) {
            this.activity = feedBackActivity;
            this.context = context;
            this.imageId = imageId;
            this.typeTitle = typeTitle;
        }

        @Override
        public int getCount() {
            return this.typeTitle.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Rows are recycled: a new row is inflated, and its children are cached in a
            // ViewHolder tag, only when no convertView is supplied.
            if (view == null) {
                view = LayoutInflater.from(this.context).inflate(2130903203, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.mTypeIconIv = (ImageView) view.findViewById(2131624516);
                viewHolder.mTypeTitleTv = (TextView) view.findViewById(2131624517);
                viewHolder.mTypeRadio = (RadioButton) view.findViewById(2131624518);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final RadioButton radioButton = viewHolder.mTypeRadio;
            // Tapping anywhere on the row checks its radio button, which fires the change listener
            // below.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    radioButton.setChecked(true);
                }
            });
            viewHolder.mTypeIconIv.setImageResource(this.imageId[position]);
            viewHolder.mTypeTitleTv.setText(this.typeTitle[position]);
            // The radio's view id is set to the row position. The listener reads it back as the
            // new index, and the uncheck step finds the old radio by that same id.
            viewHolder.mTypeRadio.setId(position);
            // Keeps the radio from taking focus, so the row itself still receives clicks.
            viewHolder.mTypeRadio.setFocusable(false);
            // Recycled rows keep the previous row's checked state, so it is reset from
            // mCheckedIndex on every bind.
            viewHolder.mTypeRadio.setChecked(position == this.activity.mCheckedIndex);
            viewHolder.mTypeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        // Uncheck the previously selected row if it is still on screen
                        if (TypeLvAdapter.this.activity.mCheckedIndex != -1) {
                            // Converts the list position to an index among visible children:
                            // checked 5 with first visible 3 gives child 2. A negative result
                            // means the row has scrolled above and is skipped, and getChildAt
                            // gives null for rows below the visible range.
                            int childIndex = TypeLvAdapter.this.activity.mCheckedIndex - TypeLvAdapter.this.activity.mTypeLv.getFirstVisiblePosition();
                            if (childIndex >= 0) {
                                View childAt = TypeLvAdapter.this.activity.mTypeLv.getChildAt(childIndex);
                                if (childAt != null) {
                                    RadioButton radioButton2 = (RadioButton) childAt.findViewById(TypeLvAdapter.this.activity.mCheckedIndex);
                                    if (radioButton2 != null) {
                                        radioButton2.setChecked(false);
                                    }
                                }
                            }
                        }
                        // Only check events update the index; unchecking the old radio above fires
                        // with isChecked false and changes nothing.
                        TypeLvAdapter.this.activity.mCheckedIndex = compoundButton.getId();
                    }
                }
            });
            return view;
        }
    }

    @Override
    protected void onStart() {
        new IntentFilter().addAction(ACTION_WATCH_LOG_UPLOAD);
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        ImageView mTypeIconIv;
        RadioButton mTypeRadio;
        TextView mTypeTitleTv;

        ViewHolder() {
        }
    }

    /**
     * Maps the active connection to a label. No active network gives the string null rather than a
     * null reference. Type 1 (Wi-Fi) gives wifi, type 0 (mobile) is bucketed by subtype, and any
     * other type gives an empty string.
     */
    public static String getCurrentNetType(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return "null";
        }
        if (activeNetworkInfo.getType() == 1) {
            return "wifi";
        }
        if (activeNetworkInfo.getType() == 0) {
            // For example, subtype 8 returns 3g, while subtype 7 is unlisted and falls to the
            // empty default.
            switch (activeNetworkInfo.getSubtype()) {
                case 1:
                case 2:
                case 4:
                    return "2g";
                case 3:
                case 5:
                case 6:
                case 8:
                case 12:
                    return "3g";
                case 13:
                    return "4g";
                default:
                    return "";
            }
        } else {
            return "";
        }
    }
}
