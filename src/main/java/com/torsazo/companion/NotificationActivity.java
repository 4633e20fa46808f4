/*
 * Shows the notification-forwarding settings and stores each switch change through one
 * SharedPreferences editor on "notification_center_config". initView reads the starting switch
 * states from NotificationDataSetting and attaches the handlers. initData then creates the editor
 * and the NotificationUtil that onResume needs. The privacy switch is kept in step with the
 * connected peer over "/companion/sync_notification_privacy_state": an empty message goes out on
 * resume and on peer connect, and incoming messages on that path carry a boolean as text. Turning
 * on the QQ or SMS switch runs a permission probe, which may turn the switch back off and explain
 * why. The preview switch enables or dims the other rows.
 */
package com.torsazo.companion;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.view.ToggleButton;
import com.torsazo.stream.NService;
import com.torsazo.stream.sms.QuickReplyActivity;
import com.torsazo.watch.TransmitionClient;

import companion.misc.AccountManager;
import companion.misc.AppInfo;
import companion.misc.BaseTabActivity;
import companion.misc.ConfirmDialog;
import companion.misc.ConnectedResult;
import companion.misc.MessageApi;
import companion.misc.MessageEvent;
import companion.misc.Node;
import companion.misc.NotificationUtil;
import companion.misc.SettingsStore;
import companion.misc.SmsSettings;

public class NotificationActivity extends BaseTabActivity implements View.OnClickListener,
                                                                     MessageApi.MessageListener,
                                                                     ConnectedResult.NodeListener {
  private static final int REQUEST_CODE = 0;
  public static final int CHECK_PERMISSION_NOTIFICATION_ID = 2222;
  private static final String SHARED_PREFERENCES_NAME =
      "notification_center_config";
  private static final String MESSAGE_CARD_PREVIEW = "message_preview";
  /**
   * Read once in initView to set the starting look of the rows. Later toggles of the preview
   * switch do not update this field.
   */
  private Boolean isMessagePreviewChecked = true;

  //面板上“添加疏忽”的view
  private View mAddBlackListView;

  /**
   * One editor is shared by every toggle handler and by onMessageReceived. Each apply() commits
   * whatever puts are pending. It is created in initData, which runs after initView has already
   * attached the handlers.
   */
  private SharedPreferences.Editor mEditor;

  //开关按钮
  private ToggleButton mSwitchQQ;
  private ToggleButton mSwitchSms;
  private ToggleButton mSwitchSkipScreenOn;
  private ToggleButton mSwitchPreview;
  private ToggleButton mSwitchPrivacy;
  private View mSmartNotificationView;
  private View mSettingNotificationView;
  private TextView mSmartPushTv;
  private TextView mBlacklistTv;
  private TextView mQQTvTextView;
  private TextView mSkipTvTextView;
  private TextView mSmsTv;
  private TextView mPrivacyTv;
  private TextView mNotificationStatusTv;

  /**
   * Runs the delayed permission check on the main thread. onDestroy clears its pending callbacks.
   */
  private Handler mHandler = new Handler();

  private NotificationUtil mNotificationUtil;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification_center);
    initView();
    // Must run before onResume, which reads mNotificationUtil.
    initData();

    // Registered with the shared client so this screen gets privacy-state messages and peer
    // connect events. onDestroy removes both registrations.
    SettingsStore.messageRegistrar.addListener(TorsazoClient.getInstance(), this);
    SettingsStore.nodeRegistrar.addListener(TorsazoClient.getInstance(), this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Checked again on every resume, so the status text updates after the user comes back from the
    // system settings screen.
    if (mNotificationUtil.isListenerEnabled()) {
      mNotificationStatusTv.setText(R.string.notification_enabled);
      mNotificationStatusTv.setTextColor(getResources().getColor(R.color.secondary_text));
    } else {
      mNotificationStatusTv.setText(R.string.notification_disabled);
      mNotificationStatusTv.setTextColor(getResources().getColor(R.color.special_text));
    }

    // Sent with an empty payload each time the screen resumes. Replies arrive in
    // onMessageReceived.
    TransmitionClient.getInstance().sendMessage("/companion/sync_notification_privacy_state", "");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops any pending permission check so it cannot show a dialog after destroy. It also removes
    // the probe notification in case it is still posted.
    mHandler.removeCallbacksAndMessages(null);
    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
        .cancel(CHECK_PERMISSION_NOTIFICATION_ID);
    SettingsStore.messageRegistrar.removeListener(TorsazoClient.getInstance(), this);
    SettingsStore.nodeRegistrar.removeListener(TorsazoClient.getInstance(), this);
  }

  private void initSharedPreferences() {
    mEditor = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit();
  }

  private void initData() {
    initSharedPreferences();
    mNotificationUtil = new NotificationUtil(getApplicationContext());
  }

  private void initView() {
    setTitle(R.string.notification_center);

    isMessagePreviewChecked = NotificationDataSetting.getIsMessagePreview(getApplicationContext());

    findViewById(R.id.default_sms_reply_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launchQuickReplyActivity();
      }
    });

    mSmartPushTv = (TextView) findViewById(R.id.tv_smart_push_title);
    mBlacklistTv = (TextView) findViewById(R.id.tv_ic_blacklist_title);
    mQQTvTextView = (TextView) findViewById(R.id.tv_ic_qq_title);
    mSkipTvTextView = (TextView) findViewById(R.id.tv_ic_skip_title);
    mSmsTv = (TextView) findViewById(R.id.tv_ic_sms_title);
    mPrivacyTv = (TextView) findViewById(R.id.tv_ic_privacy_title);
    //按钮
    mSwitchQQ = (ToggleButton) findViewById(R.id.switch_qq);
    mSwitchSms = (ToggleButton) findViewById(R.id.switch_sms);
    mSwitchSkipScreenOn = (ToggleButton) findViewById(R.id.switch_skip_screen_on);
    mSwitchPreview = (ToggleButton) findViewById(R.id.switch_view);
    mSwitchPrivacy = (ToggleButton) findViewById(R.id.switch_privacy);

    //面板上“设置通知权限”的view
    mSettingNotificationView = findViewById(R.id.setting_notification);

    //面板上“添加疏忽”的view
    mAddBlackListView = findViewById(R.id.blacklist);

    // 面板上展示通知权限状态的view
    mNotificationStatusTv = (TextView) findViewById(R.id.notification_status);

    //智能推送
    mSmartNotificationView = findViewById(R.id.smart_notification);

    findViewById(R.id.iv_ic_sms_help).setOnClickListener(this);
    findViewById(R.id.iv_ic_qq_help).setOnClickListener(this);
    findViewById(R.id.iv_ic_skip_help).setOnClickListener(this);
    findViewById(R.id.iv_ic_privacy_help).setOnClickListener(this);

    // On overseas builds the QQ row and the smart-notification entry are hidden. Otherwise both
    // are shown.
    if (AppInfo.isOverseas(this)) {
      findViewById(R.id.qq_msg).setVisibility(View.GONE);
      mSmartNotificationView.setVisibility(View.GONE);
    } else {
      findViewById(R.id.qq_msg).setVisibility(View.VISIBLE);
      mSmartNotificationView.setVisibility(View.VISIBLE);
    }

    if (NotificationDataSetting.getIsQQMessage(getApplicationContext())) {
      mSwitchQQ.turnOn();
    } else {
      mSwitchQQ.turnOff();
    }

    if (NotificationDataSetting.getIsSms(getApplicationContext())) {
      // The quick-reply title and row follow the SMS switch, both here and in its toggle handler.
      setMessageQuickReplyVisible(true);
      mSwitchSms.turnOn();
    } else {
      setMessageQuickReplyVisible(false);
      mSwitchSms.turnOff();
    }

    if (NotificationDataSetting.isSkipWhenScreenOn(getApplicationContext())) {
      mSwitchSkipScreenOn.turnOn();
    } else {
      mSwitchSkipScreenOn.turnOff();
    }

    if (NotificationDataSetting.getIsMessagePreview(getApplicationContext())) {
      mSwitchPreview.turnOn();
    } else {
      mSwitchPreview.turnOff();
    }

    if (NotificationDataSetting.getIsMessagePrivacy(getApplicationContext())) {
      mSwitchPrivacy.turnOn();
    } else {
      mSwitchPrivacy.turnOff();
    }

    // Applies the preview gating to the rows. Each switch is set before this call, and it only
    // changes their visibility, not their on/off state.
    if (isMessagePreviewChecked) {
      whenMessagePreviewTrue();
    } else {
      whenMessagePreviewFalse();
    }

    //添加绑定监听器
    mAddBlackListView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(NotificationActivity.this, NotifyBlacklistActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
      }
    });
    mSmartNotificationView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(NotificationActivity.this, BrowserActivity.class);
        String userId = AccountManager.getSession(NotificationActivity.this).getUserId();
        // Opens a web page in BrowserActivity whose URL carries the current session's user id as a
        // query parameter.
        intent.putExtra("url", "https://push-config.example?user_id=" + userId);

        intent.putExtra("can_goback", true);
        startActivity(intent);
      }
    });
    mSwitchPreview.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
      @Override
      public void onToggle(boolean isChecked) {
        if (isChecked) {
          // Stores the preview flag under MESSAGE_CARD_PREVIEW and immediately shows or dims the
          // dependent rows.
          mEditor.putBoolean(MESSAGE_CARD_PREVIEW, true);
          whenMessagePreviewTrue();
        } else {
          mEditor.putBoolean(MESSAGE_CARD_PREVIEW, false);
          whenMessagePreviewFalse();
        }
        mEditor.apply();
      }
    });
    mSwitchPrivacy.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
      @Override
      public void onToggle(boolean isChecked) {
        // A privacy change is only accepted while the transmission client is connected. Otherwise
        // the switch is put back to its previous position with the silent setters, nothing is
        // stored, and a toast explains the failure.
        if (!TransmitionClient.getInstance().isConnected()) {
          // 开关状态回正
          if (isChecked) {
            mSwitchPrivacy.setOffSilently();
          } else {
            mSwitchPrivacy.setOnSilently();
          }

          Toast.makeText(NotificationActivity.this, R.string.notification_privacy_fail_toast, Toast.LENGTH_SHORT).show();
        } else {
          // When connected, the new state is stored and also sent to the peer as "true" or
          // "false", so both sides keep the same value.
          mEditor.putBoolean("message_privacy", isChecked);
          TransmitionClient.getInstance().sendMessage("/companion/sync_notification_privacy_state", Boolean.toString(isChecked));
          mEditor.apply();
        }
      }
    });
    mSwitchQQ.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
      @Override
      public void onToggle(boolean isChecked) {
        if(isChecked) {
          // The value is saved as true at once. The permission check may later turn the switch off
          // again, which saves false.
          mEditor.putBoolean("message_qq", true);
          checkSendNotificationPermission(mSwitchQQ);
        } else {
          mEditor.putBoolean("message_qq", false);
        }
        mEditor.apply();
      }
    });

    mSwitchSms.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
      @Override
      public void onToggle(boolean isChecked) {
        setMessageQuickReplyVisible(isChecked);
        // SmsSettings and the quick-reply rows are updated for both on and off before any
        // permission check runs.
        SmsSettings.setSmsEnabled(getApplication(), isChecked);
        if (isChecked) {
          mEditor.putBoolean("message_sms", true);
          checkSendNotificationPermission(mSwitchSms);
        } else {
          mEditor.putBoolean("message_sms", false);
        }
        mEditor.apply();
      }
    });

    // Stores only the flag under "screen_on_skip". No check or sync is tied to it.
    mSwitchSkipScreenOn.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
      @Override
      public void onToggle(boolean on) {
        if(on) {
          mEditor.putBoolean("screen_on_skip", true);
        } else {
          mEditor.putBoolean("screen_on_skip", false);
        }
        mEditor.apply();
      }
    });

    mSettingNotificationView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mNotificationUtil.openSettings(NotificationActivity.this, null);
      }
    });
  }

  /**
   * Checks in two stages. If notification-listener access is off, the switch is turned off and the
   * settings screen opens. If access is on, a test notification is posted with
   * CHECK_PERMISSION_NOTIFICATION_ID. 500 ms later, if NService reports no connection, the switch
   * is turned off and a dialog explains the failure. The dialog's message is chosen by the
   * button's id: the SMS text, the QQ text, or a generic text for any other button.
   */
  private void checkSendNotificationPermission(final ToggleButton button) {
    if (mNotificationUtil.isListenerEnabled()) {
      // 检查是否有发送的权限
      final NotificationManager noticeManager =
          (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

      // KITKAT_WATCH is API 20, so this picks R.drawable.tic on API 21 and above and the launcher
      // icon on older systems.
      int resourceId = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) ?
          R.drawable.tic : R.drawable.ic_launcher;
      Bundle bundle = new Bundle();
      bundle.putString("disallow.ticwear", "");
      Notification mNotifyBuilder =
          new NotificationCompat.Builder(getBaseContext()).setSmallIcon(resourceId)
              .setContentTitle(getString(R.string.app_name))
              .setContentText(getString(R.string.notification_send_permission_check))
              .addExtras(bundle).build();

      // Assigning the field replaces any flags the builder set, leaving only FLAG_AUTO_CANCEL.
      mNotifyBuilder.flags = Notification.FLAG_AUTO_CANCEL;
      noticeManager.notify(CHECK_PERMISSION_NOTIFICATION_ID, mNotifyBuilder);
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!NService.isNotificationServiceConnected()) {
            // 开关状态回正
            button.turnOff();

            final ConfirmDialog dialog = new ConfirmDialog(NotificationActivity.this, true);
            Spanned title =
                Html.fromHtml(getString(R.string.dialog_optimise_msg_fail_title));
            Spanned msg = Html.fromHtml(getString(R.string.noti_service_error_msg));
            // Captured as final so the dialog's submit handler can choose the help page: 0 for
            // SMS, 1 for QQ, and no "pos" extra for any other button.
            final int buttonId = button.getId();
            if (buttonId == R.id.switch_sms) {
              msg = Html.fromHtml(getString(R.string.dialog_optimise_sms_msg_fail_content));
            } else if (buttonId == R.id.switch_qq) {
              msg = Html.fromHtml(getString(R.string.dialog_optimise_qq_msg_fail_content));
            }

            dialog.setMessage(title, msg);
            dialog.setButtons(
                NotificationActivity.this.getResources().getString(R.string.dialog_optimise_cancel),
                NotificationActivity.this.getResources().getString(R.string.dialog_optimise_submit));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setListener(new ConfirmDialog.OnButtonClickListener() {

              @Override public void onSubmit() {
                Intent intent = new Intent(NotificationActivity.this, NotificationHelpActivity.class);
                if (buttonId == R.id.switch_sms) {
                  intent.putExtra("pos", 0);
                } else if (buttonId == R.id.switch_qq) {
                  intent.putExtra("pos", 1);
                }
                startActivity(intent);
                dialog.dismiss();
              }

              @Override public void onCancel() {
                dialog.dismiss();
              }
            });

            if (!dialog.isShowing()) {
              dialog.show();
            }
          }

          // The test notification is removed after the delay whether or not the check passed.
          noticeManager.cancel(CHECK_PERMISSION_NOTIFICATION_ID);
        }
      },500);
    } else {
      // Without listener access the switch cannot stay on, so it is reverted and the user is sent
      // to the system page that grants access.
      button.turnOff();
      mNotificationUtil.openSettings(this, null);
    }
  }

  protected void launchQuickReplyActivity() {
    final Intent intent = new Intent(this, QuickReplyActivity.class);
    startActivity(intent);
  }

  /*
     标题不透明，开关显示，条目可点击
   */
  private void whenMessagePreviewTrue() {
    // Mirror of whenMessagePreviewFalse, so both must list the same views. The preview switch and
    // the help icons are never touched, so the user can always turn the preview back on.
    mSwitchSkipScreenOn.setVisibility(View.VISIBLE);
    mSwitchQQ.setVisibility(View.VISIBLE);
    mSwitchSms.setVisibility(View.VISIBLE);
    mSwitchPrivacy.setVisibility(View.VISIBLE);
    mSkipTvTextView.setAlpha(1.0f);
    mQQTvTextView.setAlpha(1.0f);
    mBlacklistTv.setAlpha(1.0f);
    mSmsTv.setAlpha(1.0f);
    mPrivacyTv.setAlpha(1.0f);
    mSmartPushTv.setAlpha(1.0f);
    mAddBlackListView.setClickable(true);
    mSmartNotificationView.setClickable(true);
  }

  /*
     标题半透明，开关隐藏，条目不可点击
   */
  private void whenMessagePreviewFalse() {
    mSwitchSkipScreenOn.setVisibility(View.GONE);
    mSwitchQQ.setVisibility(View.GONE);
    mSwitchSms.setVisibility(View.GONE);
    mSwitchPrivacy.setVisibility(View.GONE);
    mSkipTvTextView.setAlpha(0.5f);
    mQQTvTextView.setAlpha(0.5f);
    mBlacklistTv.setAlpha(0.5f);
    mSmartPushTv.setAlpha(0.5f);
    mSmsTv.setAlpha(0.5f);
    mPrivacyTv.setAlpha(0.5f);
    mAddBlackListView.setClickable(false);
    mSmartNotificationView.setClickable(false);
  }

  /**
   * Looks up both views on every call and sets them together, so the quick-reply title and row are
   * always shown or hidden as a pair.
   */
  private void setMessageQuickReplyVisible(boolean value) {
    final int visibility = value ? View.VISIBLE : View.GONE;
    findViewById(R.id.message_reply_setting_title).setVisibility(visibility);
    findViewById(R.id.default_sms_reply_layout).setVisibility(visibility);
  }

  /**
   * Opens the same preferences file that mEditor writes to, so values saved on this screen can be
   * read through it.
   */
  public static SharedPreferences getPref(Context context) {
    return context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
  }

  /**
   * Maps each help icon to a page index: SMS 0, QQ 1, skip 2, privacy 4. The privacy page also
   * gets an explicit title. For any other id, pos stays -1 and nothing starts.
   */
  @Override public void onClick(View v) {
    int pos = -1;
    int id = v.getId();
    if (id == R.id.iv_ic_sms_help) {
      pos = 0;
    } else if (id == R.id.iv_ic_qq_help) {
      pos = 1;
    } else if (id == R.id.iv_ic_skip_help) {
      pos = 2;
    } else if (id == R.id.iv_ic_privacy_help) {
      pos = 4;
    }
    if (pos != -1) {
      Intent intent = new Intent(this, NotificationHelpActivity.class);
      intent.putExtra("pos", pos);
      if(4 == pos) {
        intent.putExtra("title", getString(R.string.notification_privacy_help_title));
      }
      startActivity(intent);
    }
  }

  @Override public void onMessageReceived(MessageEvent messageEvent) {
    if ("/companion/sync_notification_privacy_state".equals(messageEvent.getPath())) {
      // The bytes are decoded with the platform default charset. Boolean.parseBoolean returns true
      // only for "true" in any letter case, so "TRUE" gives true, while "", "1" or "yes" give
      // false.
      String privacyState = new String(messageEvent.getData());
      boolean isPrivacy = Boolean.parseBoolean(privacyState);
      if(isPrivacy) {
        mSwitchPrivacy.setOnSilently();
      } else {
        mSwitchPrivacy.setOffSilently();
      }

      // Unlike the switch handler, an incoming state is stored without checking the connection,
      // and the silent setters keep the switch in step.
      mEditor.putBoolean("message_privacy", isPrivacy);
      mEditor.apply();
    }
  }

  @Override public void onPeerConnected(Node node) {
    // Each time a peer connects, the privacy state is requested again.
    TransmitionClient.getInstance().sendMessage("/companion/sync_notification_privacy_state", "");
  }

  @Override public void onPeerDisconnected(Node node) {

  }
}
