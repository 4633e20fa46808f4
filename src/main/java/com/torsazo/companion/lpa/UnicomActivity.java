package com.torsazo.companion.lpa;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torsazo.companion.R;

import companion.misc.AccountManager;
import companion.misc.BaseTabActivity;

/**
 * The 3G center for watches of the "unicom" channel: the 3G service web page of the signed-in
 * account (its token in the URL), titled item_3g_center. Without a signed-in account it says so
 * and closes.
 */
public class UnicomActivity extends BaseTabActivity {

    static final String CENTER_URL = "https://watch-service.vendor.example/home?token=";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = AccountManager.getInstance(this).getToken();
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.unicom_sign_in_first, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_unicom);
        setTitle(R.string.item_3g_center);
        webView = (WebView) findViewById(R.id.unicom_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(CENTER_URL + Uri.encode(token));
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
