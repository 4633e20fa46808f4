/*
 * Shows a test screen with a list of on/off switches for debug options, a log level picker and a
 * button that opens a fake incoming call screen. A row's position is the key to its option:
 * getFlagByPosition reads it and setFlagByPosition writes it. The option may be a static
 * DebugFlags field, a call into another settings helper or a stored preference. After each change
 * the adapter rebinds every switch from getFlagByPosition, so the switches show the value read
 * back rather than the value tapped.
 */
package com.torsazo.companion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.torsazo.watch.apps.call.FakeCallForTestActivity;

import java.util.ArrayList;

import companion.misc.AnalyticsManager;
import companion.misc.AppSettings;
import companion.misc.BaseTabActivity;
import companion.misc.DebugFlags;
import companion.misc.DebugLogger;
import companion.misc.LogRefresher;
import companion.misc.OverseasHelper;
import companion.misc.Prefs;
import companion.misc.TestModeManager;

public class DebugActivity extends BaseTabActivity {
    private LvAdapter mLvAdapter;
    /**
     * Row titles; their order must match the position cases in getFlagByPosition and
     * setFlagByPosition, which cover positions 0 through 15 for these 16 titles.
     */
    private ArrayList<String> mListItems;
    private Button mDialerTestBtn;
    private TextView mLevel;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        initView();
    }

    private void initView() {
        setTitle("测试模式");
        mLevel = (TextView) findViewById(R.id.level);
        // Shows the current static log level when the screen opens; the picker below updates both
        // the level and this label.
        mLevel.setText("等级:" + DebugFlags.logLevel);
        String[] itemsStr = {"调试模式", "热词调试", "离线识别调试", "在线语音调试", "静音调试", "开启测试",
                             "使用TTS", "保存离线数据", "保存在线数据", "使用对话框", "备用服务器", "开发服务器", "海外版本", "测试模式",
                             "交通卡测试模式", "使用支付宝支付交通卡"};
        mListItems = new ArrayList<String>();
        for (int i = 0; i < itemsStr.length; i++) {
            mListItems.add(itemsStr[i]);
        }

        mLvAdapter = new LvAdapter(this);
        ListView listView = (ListView) findViewById(R.id.debug_lv);
        listView.setAdapter(mLvAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view,
                                              int position, long l) {
                // Toggling the row's switch fires its change listener, so a tap anywhere on the
                // row goes through setFlagByPosition just like a tap on the switch.
                Switch mSwitch = (Switch) view.findViewById(R.id.debug_switch);
                mSwitch.setChecked(!mSwitch.isChecked());
            }
        });
        ((LinearLayout) findViewById(R.id.log_level)).setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle("选择等级");
                        final String[] levelStr = {"1", "2", "3", "4", "5"};
                        builder.setItems(levelStr, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The items are "1" to "5", so the chosen index maps to index plus
                                // one; picking the third item sets level 3.
                                DebugFlags.logLevel = Integer.parseInt(levelStr[which]);
                                mLevel.setText("等级:" + DebugFlags.logLevel);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }
        );

        mDialerTestBtn = (Button) findViewById(R.id.dialer_test_btn);
        mDialerTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DebugActivity.this, FakeCallForTestActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Stored as the row view's tag, so a recycled row skips the child lookups.
     */
    static class ViewHolder {
        private TextView mTitleTv;
        private Switch mSwitch;
    }

    /**
     * A position outside 0 to 15 falls through and reads as off.
     */
    private boolean getFlagByPosition(int position) {
        boolean checked = false;
        switch (position) {
            case 0:
                checked = DebugFlags.debugMode;
                break;
            case 1:
                checked = DebugFlags.hotwordDebug;
                break;
            case 2:
                checked = DebugFlags.offlineDebug;
                break;
            case 3:
                checked = DebugFlags.onlineDebug;
                break;
            case 4:
                checked = DebugFlags.silenceDebug;
                break;
            case 5:
                checked = DebugFlags.testEnabled;
                break;
            case 6:
                checked = DebugFlags.useTts;
                break;
            case 7:
                checked = DebugFlags.saveOffline;
                break;
            case 8:
                checked = DebugFlags.saveOnline;
                break;
            case 9:
                checked = DebugFlags.useDialog;
                break;
            case 10:
                checked = DebugFlags.backupServer;
                break;
            case 11:
                checked = DebugFlags.devServer;
                break;
            case 12:
                // Positions 12 to 15 read state kept outside DebugFlags.
                checked = OverseasHelper.isOverseas();
                break;
            case 13:
                checked = AppSettings.isTestMode(this);
                break;
            case 14:
                checked = Prefs.getBoolean(this, "ticpay",
                                           "bus_card_test_mode", false);
                break;
            case 15:
                checked = Prefs.getBoolean(this, "ticpay",
                                           "bus_card_alipay_mode", false);
                break;
        }
        return checked;
    }

    private void setFlagByPosition(int position, boolean checked) {
        switch (position) {
            case 0:
                DebugFlags.debugMode = checked;
                // Switching debug mode also switches the debug logger and refreshes logging, not
                // just the flag.
                DebugLogger.setEnabled(checked);
                LogRefresher.refresh();
                break;
            case 1:
                DebugFlags.hotwordDebug = checked;
                break;
            case 2:
                DebugFlags.offlineDebug = checked;
                break;
            case 3:
                DebugFlags.onlineDebug = checked;
                break;
            case 4:
                DebugFlags.silenceDebug = checked;
                break;
            case 5:
                DebugFlags.testEnabled = checked;
                break;
            case 6:
                DebugFlags.useTts = checked;
                break;
            case 7:
                DebugFlags.saveOffline = checked;
                break;
            case 8:
                DebugFlags.saveOnline = checked;
                break;
            case 9:
                DebugFlags.useDialog = checked;
                break;
            case 10:
                DebugFlags.backupServer = checked;
                break;
            case 11:
                DebugFlags.devServer = checked;
                break;
            case 12:
                AppSettings.setDebugEnabled(checked);
                // Analytics is initialized again with the app key after the setting changes.
                AnalyticsManager.getInstance().init(CompanionApplication.getAppkey());
                break;
            case 13:
                // Passes the requested state to the test mode dialog; the rebind below redraws the
                // switch from AppSettings.isTestMode as it stands at that moment.
                TestModeManager.getInstance().showTestModeDialog(this, checked);
                break;
            case 14:
                // Inverts the stored preference instead of writing checked; the rebind below then
                // redraws the switch from the stored value.
                Prefs.putBoolean(this, "ticpay",
                                 "bus_card_test_mode",
                                 !Prefs.getBoolean(this, "ticpay",
                                                   "bus_card_test_mode", false));
                break;
            case 15:
                Prefs.putBoolean(this, "ticpay",
                                 "bus_card_alipay_mode",
                                 !Prefs.getBoolean(this, "ticpay",
                                                   "bus_card_alipay_mode", false));
                break;
        }
        // Rebinds all rows so each switch shows what getFlagByPosition now returns.
        mLvAdapter.notifyDataSetChanged();
    }

    class LvAdapter extends BaseAdapter {
        /**
         * The activity passed in at construction, used to inflate rows.
         */
        Context mContext;

        public LvAdapter(Context mContext) {
            this.mContext = mContext;
        }

        public int getCount() {
            return mListItems.size();
        }

        public Object getItem(int i) {
            return mListItems.get(i);
        }

        public long getItemId(int i) {
            // Positions double as ids because the list is fixed.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.debug_list_item, viewGroup, false);

                holder.mTitleTv = (TextView) view.findViewById(R.id.debug_name);
                holder.mSwitch = (Switch) view.findViewById(R.id.debug_switch);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.mTitleTv.setText(mListItems.get(position));
            // Drops the old listener before setting the state, so rebinding a recycled row does
            // not write the flag of its old position; the new listener then captures this row's
            // position.
            holder.mSwitch.setOnCheckedChangeListener(null);
            holder.mSwitch.setChecked(getFlagByPosition(position));
            holder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setFlagByPosition(position, isChecked);
                }
            });
            return view;
        }
    }
}
