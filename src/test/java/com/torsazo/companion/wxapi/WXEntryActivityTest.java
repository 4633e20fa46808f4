package com.torsazo.companion.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.torsazo.companion.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import companion.misc.CompanionTracker;
import companion.misc.OldTracker;
import companion.misc.ShareImageUtil;
import companion.misc.TrackerConfigFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.LogServerStandIn;
import testing.TrackedEvents;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final LogServerStandIn logServer = new LogServerStandIn();
    /** The lines the log server held before this test. */
    private int before;
    private Application app;

    @Before
    public void startTrackers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As CompanionApplication.onCreate does (both trackers, as the other tests of this JVM expect).
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
        logServer.startRealtime();
        before = TrackedEvents.deliver(logServer).size();
    }

    @After
    public void stopLogServer() {
        logServer.stop();
    }

    private ActivityController<WXEntryActivity> open(Intent extras) {
        return Robolectric.buildActivity(WXEntryActivity.class, extras.setClass(app, WXEntryActivity.class)).setup();
    }

    /** The properties of the last click event the tracker uploaded during this test. */
    private JSONObject lastClick() throws Exception {
        JSONObject last = null;
        List<JSONObject> lines = TrackedEvents.deliver(logServer);
        for (JSONObject line : lines.subList(before, lines.size())) {
            if ("click".equals(line.getString("event"))) {
                last = line.getJSONObject("properties");
            }
        }
        return last;
    }

    private static SendMultiMessageToWeiboRequest lastWeiboShare() {
        List<SendMultiMessageToWeiboRequest> sent = WeiboShareSDK.sent();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void theSavedShareImageGoesToWeiboAndWeibosAnswerClosesTheSheet() throws Exception {
        File image = ShareImageUtil.getShareImageFile(app);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(image));
        ActivityController<WXEntryActivity> controller = open(new Intent());
        WXEntryActivity sheet = controller.get();

        sheet.findViewById(R.id.iv_sina_weibo).performClick();

        WeiboMultiMessage message = lastWeiboShare().multiMessage;
        assertEquals(image.getAbsolutePath(), message.imageObject.imagePath);
        JSONObject click = lastClick();
        assertEquals("share_send", click.getString("action"));
        assertEquals("weibo", click.getString("share_type"));
        assertFalse(sheet.isFinishing());

        controller.newIntent(new Intent().putExtra("_weibo_resp_errcode", 0));
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void aWebPageGoesToWeiboBeforeAnyImage() {
        WXEntryActivity sheet = open(new Intent()
                .putExtra("extra_url", "https://example.org/watch")
                .putExtra("extra_title", "My watch")
                .putExtra("extra_description", "Steps today")
                .putExtra("extra_image_res", R.drawable.share_weibo)
                .putExtra("extra_image_url", "/nowhere.jpg")).get();

        sheet.findViewById(R.id.iv_sina_weibo).performClick();

        WeiboMultiMessage message = lastWeiboShare().multiMessage;
        assertEquals("https://example.org/watch", message.mediaObject.actionUrl);
        assertEquals("My watch", message.mediaObject.title);
        assertNull(message.imageObject);
    }

    @Test
    public void wechatsAnswerClosesTheScreenWechatStarts() {
        // The intent WeChat starts its callback activity with, answering a share.
        String content = "weixin://sendresp?appid=" + app.getString(R.string.wechat_app_id);
        int sdkVersion = 0x28000000;
        SendMessageToWX.Resp answer = new SendMessageToWX.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Bundle extras = new Bundle();
        answer.toBundle(extras);
        Intent fromWechat = new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                // The SDK's own checksum of the message.
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));

        assertTrue(open(fromWechat).get().isFinishing());
    }

    @Test
    public void withoutWechatAWechatTapSaysSoAndCloses() throws Exception {
        WXEntryActivity sheet = open(new Intent()).get();

        sheet.findViewById(R.id.iv_wechat_timeline).performClick();

        assertEquals(app.getString(R.string.error_wx_not_install), ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isFinishing());
        assertEquals("wechat_timeline", lastClick().getString("share_type"));
    }

    @Test
    public void nothingToShareOnQqShowsTheEmptyImageTip() {
        WXEntryActivity sheet = open(new Intent()).get();

        sheet.findViewById(R.id.iv_tencent_qq).performClick();

        assertEquals(app.getString(R.string.tip_empty_image), ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void cancelIsTrackedAsAPlainClick() throws Exception {
        WXEntryActivity sheet = open(new Intent()).get();

        sheet.findViewById(R.id.btn_cancel).performClick();

        assertTrue(sheet.isFinishing());
        JSONObject click = lastClick();
        assertEquals("share_cancel", click.getString("action"));
        assertFalse(click.containsKey("share_type"));
    }
}
