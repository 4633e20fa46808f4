package com.torsazo.companion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import companion.misc.AccountManager;
import companion.misc.BaseTabActivity;

/**
 * The app's web page screen. Extras: "url" (the page), "key_title" (a fixed title; otherwise the
 * page's own), "can_goback" (back walks the page history first; default true),
 * "add_wwid_cookie" (hands the page the account's wwid and wwid token as cookies),
 * "key_show_share" (a share action for the page) and "key_extra_share_url" (a share action for
 * this link instead of the page).
 */
public class BrowserActivity extends BaseTabActivity {

    private static final String APPSTORE_URL = "https://apps.vendor.example/";
    private static final int MENU_SHARE = 1;

    private WebView webView;
    private ProgressBar progressBar;
    private boolean canGoBack;
    private boolean showShare;
    private String shareUrl;
    private String fixedTitle;

    /** Opens the web app store, signed in with the account's cookies. */
    public static void startActivityForAppstore(Context context) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", APPSTORE_URL);
        intent.putExtra("key_title", context.getString(R.string.browser_appstore_title));
        intent.putExtra("add_wwid_cookie", true);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        canGoBack = intent.getBooleanExtra("can_goback", true);
        fixedTitle = intent.getStringExtra("key_title");
        shareUrl = intent.getStringExtra("key_extra_share_url");
        showShare = intent.getBooleanExtra("key_show_share", false) || !TextUtils.isEmpty(shareUrl);
        setTitle(fixedTitle == null ? "" : fixedTitle);

        progressBar = (ProgressBar) findViewById(R.id.browser_progress);
        webView = (WebView) findViewById(R.id.browser_web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Web links stay in the page; other schemes (tel:, mailto:, app links) go to the
                // app that handles them.
                if (link.startsWith("http://") || link.startsWith("https://")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e) {
                    // nothing handles it: stay on the page
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (TextUtils.isEmpty(fixedTitle)) {
                    setTitle(title);
                }
            }
        });

        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        if (intent.getBooleanExtra("add_wwid_cookie", false)) {
            addWwidCookie(url);
        }
        webView.loadUrl(url);
    }

    private void addWwidCookie(String url) {
        AccountManager account = AccountManager.getInstance(this);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        if (!TextUtils.isEmpty(account.getWwid())) {
            cookies.setCookie(url, "wwid=" + account.getWwid());
        }
        if (!TextUtils.isEmpty(account.getWwidToken())) {
            cookies.setCookie(url, "wwid_token=" + account.getWwidToken());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showShare) {
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.browser_share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_SHARE) {
            return super.onOptionsItemSelected(item);
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getToolbar().getTitle());
        share.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(shareUrl) ? webView.getUrl() : shareUrl);
        startActivity(Intent.createChooser(share, getString(R.string.browser_share)));
        return true;
    }

    @Override
    public void onBackPressed() {
        if (canGoBack && webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
