/*
 * Bottom-anchored share sheet that sends content to Weibo, WeChat (chat or timeline) or QQ through
 * the three share helpers. onCreate creates the helpers and then reads the share content from
 * intent extras. A button click picks a target, runs its share method and logs the click with
 * OldTracker. Each share method tries a web page when a url is given, else an image URL, else the
 * saved share image file, and shows a toast when nothing can be shared or the helper throws
 * ShareException. WeChat and Weibo results arriving through onResp, onResponse and onNewIntent are
 * forwarded to their helpers.
 */
package com.torsazo.companion.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.torsazo.companion.R;
import com.torsazo.companion.share.ChinaShareUtil;
import com.torsazo.log.Properties;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import companion.misc.OldTracker;
import companion.misc.QqShareHelper;
import companion.misc.ShareImageUtil;
import companion.misc.WechatShareHelper;
import companion.misc.WeiboShareHelper;

public class WXEntryActivity extends Activity
        implements View.OnClickListener, WechatShareHelper.Callback, WeiboShareHelper.Callback {
    private WeiboShareHelper weiboShare;
    private QqShareHelper qqShare;
    private WechatShareHelper wechatShare;
    private String shareText;
    private String imageUrl;
    private int imageRes;
    private String url;
    private String title;
    private String description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anchoring the window to the bottom at full width makes the layout appear as a sheet
        // across the lower edge of the screen.
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);
        setContentView(R.layout.activity_sns_share);

        qqShare = new QqShareHelper(this);
        weiboShare = new WeiboShareHelper(this);
        wechatShare = new WechatShareHelper(this);

        // Only the Weibo and WeChat helpers receive lifecycle calls; QqShareHelper is only
        // constructed.
        weiboShare.onCreate(this, savedInstanceState);
        wechatShare.onCreate(this, savedInstanceState);
        bindButtons();
        // Extras are read only here, so the share fields reflect the intent that created the
        // activity.
        readIntentExtras();
    }

    private void bindButtons() {
        ImageButton sina = (ImageButton) findViewById(R.id.iv_sina_weibo);
        ImageButton qq = (ImageButton) findViewById(R.id.iv_tencent_qq);
        ImageButton wxFriend = (ImageButton) findViewById(R.id.iv_wechat_friend);
        ImageButton wxTimeLine = (ImageButton) findViewById(R.id.iv_wechat_timeline);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        sina.setOnClickListener(this);
        qq.setOnClickListener(this);
        wxFriend.setOnClickListener(this);
        wxTimeLine.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            shareText = intent.getStringExtra("extra_text");
            imageUrl = intent.getStringExtra("extra_image_url");
            url = intent.getStringExtra("extra_url");
            title = intent.getStringExtra("extra_title");
            description = intent.getStringExtra("extra_description");
            // imageRes is -1 when the extra is absent; it is used only on the web page paths,
            // where it is decoded into the preview bitmap.
            imageRes = intent.getIntExtra("extra_image_res", -1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, but the share fields keep the values read
        // in onCreate; both result-handling helpers are handed the new intent.
        setIntent(intent);
        weiboShare.onNewIntent(intent);
        wechatShare.onNewIntent(intent);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // nothing need to do.
    }

    @Override
    public void onResp(BaseResp baseResp) {
        wechatShare.onResp(baseResp);
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        weiboShare.onResponse(baseResponse);
    }

    /**
     * Tracking rules: a share button logs "share_send" with its share_type, Cancel logs
     * "share_cancel" without properties, and any other id logs a plain "share_send".
     */
    @Override
    public void onClick(View view) {
        String shareType = null;
        String event = "share_send";
        int id = view.getId();
        if (id == R.id.iv_sina_weibo) {
            shareType = "weibo";
            shareToWeibo();
        } else if (id == R.id.iv_wechat_friend) {
            shareType = "wechat_friend";
            shareToWechat(false);
        } else if (id == R.id.iv_wechat_timeline) {
            shareType = "wechat_timeline";
            shareToWechat(true);
        } else if (id == R.id.iv_tencent_qq) {
            shareType = "qq";
            shareToQq();
        } else if (id == R.id.btn_cancel) {
            event = "share_cancel";
            finish();
        }
        if (shareType != null) {
            Properties props = new Properties();
            props.put("share_type", shareType);
            OldTracker.getInstance().trackClickWithProperties(event, props);
        } else {
            OldTracker.getInstance().trackClick(event);
        }
    }

    /**
     * timeLine chooses the WeChat timeline over a chat with a friend; nothing is shared when
     * WeChat is not installed, only a toast is shown.
     */
    private void shareToWechat(boolean timeLine) {
        try {
            if (wechatShare.isWechatInstalled()) {
                if (!TextUtils.isEmpty(url)) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageRes);
                    wechatShare.shareWebPage(url, title, description, bitmap, timeLine);
                } else if (!TextUtils.isEmpty(imageUrl)) {
                    wechatShare.shareImage(imageUrl, timeLine);
                } else {
                    File file = ShareImageUtil.getShareImageFile(this);
                    if (file.exists()) {
                        wechatShare.shareImage(file.getAbsolutePath(), timeLine);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.tip_empty_image, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_wx_not_install, Toast.LENGTH_SHORT).show();
            }
        } catch (ChinaShareUtil.ShareException e) {
            Toast.makeText(getApplicationContext(), R.string.tip_empty_image, Toast.LENGTH_SHORT).show();
        }
        // Reached on every path, including the error toasts, so the sheet closes after any WeChat
        // attempt.
        finish();
    }

    /**
     * Uses the same url, image URL, file order as the other targets, with shareText as the caption
     * on both image paths; this method does not call finish, so the sheet stays open afterwards.
     */
    private void shareToWeibo() {
        try {
            if (!TextUtils.isEmpty(url)) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageRes);
                weiboShare.shareWebPage(url, title, description, bitmap);
            } else if (!TextUtils.isEmpty(imageUrl)) {
                weiboShare.shareImage(shareText, imageUrl);
            } else {
                File file = ShareImageUtil.getShareImageFile(this);
                if (file.exists()) {
                    weiboShare.shareImage(shareText, file.getAbsolutePath());
                } else {
                    Toast.makeText(getApplicationContext(), R.string.tip_empty_image, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (ChinaShareUtil.ShareException e) {
            Toast.makeText(getApplicationContext(), R.string.tip_empty_image, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The web page path differs from the other targets: the preview bitmap is written into the
     * share image file, and that file's path is passed instead of the bitmap.
     */
    private void shareToQq() {
        try {
            if (!TextUtils.isEmpty(url)) {
                File file = ShareImageUtil.getShareImageFile(this);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageRes);
                try {
                    if (bitmap != null) {
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            // JPEG at quality 100 replaces the contents of the file returned by
                            // getShareImageFile.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } finally {
                            out.close();
                        }
                        // Sharing happens only when the write left a non-empty file; a null bitmap
                        // or an IOException means nothing is shared and no toast is shown.
                        if (file.exists() && file.length() > 0) {
                            qqShare.shareWebPage(title, url, description, file.getAbsolutePath());
                        }
                    }
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            } else if (!TextUtils.isEmpty(imageUrl)) {
                qqShare.shareImage(imageUrl);
            } else {
                File file = ShareImageUtil.getShareImageFile(this);
                if (file.exists()) {
                    qqShare.shareImage(file.getAbsolutePath());
                } else {
                    Toast.makeText(getApplicationContext(), R.string.tip_empty_image, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (ChinaShareUtil.ShareException e) {
            Toast.makeText(getApplicationContext(), R.string.tip_empty_image, Toast.LENGTH_SHORT).show();
        }
        // As with WeChat, the activity finishes after any QQ attempt, successful or not.
        finish();
    }
}
