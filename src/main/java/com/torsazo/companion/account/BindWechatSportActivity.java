package com.torsazo.companion.account;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsazo.companion.R;
import com.torsazo.watch.TransmitionClient;

import companion.misc.AppContext;
import companion.misc.AppPrefs;
import companion.misc.DeviceUtils;

/**
 * WeChat sport (titled fit_title overseas): binds the watch's steps to WeChat sport. The tree shows
 * no more of the binding than this screen's callers, so it takes the plainest form: the bind button
 * asks WeChat, through its SDK, to open the binding page for the connected watch's device id
 * (wechat_sport_bind_url). Without WeChat the screen says so; without the watch it asks for it.
 * init() at app start registers the app with WeChat; onWatchConnected() registers again when that
 * failed (WeChat installed since) and refreshes the screen if it is shown.
 */
public class BindWechatSportActivity extends Activity {
    private static IWXAPI sApi;
    private static boolean sRegistered;
    private static BindWechatSportActivity sShown;

    private TextView mStateView;
    private Button mBindButton;
    private boolean mRequested;

    public static synchronized void init() {
        Context context = AppContext.getContext();
        String appId = context.getString(R.string.wechat_app_id);
        sApi = WXAPIFactory.createWXAPI(context, appId, true);
        sRegistered = sApi.registerApp(appId);
    }

    public static void onWatchConnected() {
        register();
        final BindWechatSportActivity shown = sShown;
        if (shown != null) {
            shown.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shown.refresh();
                }
            });
        }
    }

    private static synchronized void register() {
        if (sApi == null) {
            init();
        } else if (!sRegistered) {
            sRegistered = sApi.registerApp(AppContext.getContext().getString(R.string.wechat_app_id));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_wechat_sport);
        ((TextView) findViewById(R.id.wechat_sport_title)).setText(
                DeviceUtils.isOverseas(this) ? R.string.fit_title : R.string.label_wechat_sport);
        mStateView = (TextView) findViewById(R.id.wechat_sport_state);
        mBindButton = (Button) findViewById(R.id.wechat_sport_bind);
        mBindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        });
        register();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sShown = this;
        refresh();
    }

    @Override
    protected void onPause() {
        if (sShown == this) {
            sShown = null;
        }
        super.onPause();
    }

    private void refresh() {
        boolean ready = false;
        if (!sApi.isWXAppInstalled()) {
            mStateView.setText(R.string.wechat_not_installed);
        } else if (!TransmitionClient.getInstance().isConnected()) {
            mStateView.setText(R.string.wechat_sport_connect_watch);
        } else {
            mStateView.setText(mRequested ? R.string.wechat_sport_requested : R.string.wechat_sport_ready);
            ready = true;
        }
        mBindButton.setEnabled(ready);
    }

    private void bind() {
        register();
        OpenWebview.Req req = new OpenWebview.Req();
        req.url = getString(R.string.wechat_sport_bind_url, Uri.encode(AppPrefs.getWearDeviceId(this)));
        mRequested = sRegistered && sApi.sendReq(req);
        refresh();
        if (!mRequested) {
            mStateView.setText(R.string.wechat_sport_failed);
        }
    }
}
