package companion.misc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsazo.companion.R;
import com.torsazo.companion.share.ChinaShareUtil;

import java.io.ByteArrayOutputStream;

/**
 * Shares a web page or an image to a WeChat friend or the WeChat timeline through the WeChat SDK,
 * and hands WeChat's answers (the intent WeChat starts the share sheet with) to the callback.
 */
public class WechatShareHelper {
    private static final String TAG = "WechatShareHelper";
    /** WeChat takes a thumbnail of at most 32 KB. */
    private static final int THUMB_SIZE = 120;

    /** Receives WeChat's requests and answers: onReq(BaseReq) and onResp(BaseResp). */
    public interface Callback extends IWXAPIEventHandler {
    }

    private final Activity activity;
    private final IWXAPI api;
    private Callback callback;

    public WechatShareHelper(Activity activity) {
        this.activity = activity;
        String appId = activity.getString(R.string.wechat_app_id);
        api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
    }

    public void onCreate(Callback callback, Bundle savedInstanceState) {
        this.callback = callback;
        api.handleIntent(activity.getIntent(), callback);
    }

    public void onNewIntent(Intent intent) {
        api.handleIntent(intent, callback);
    }

    /** WeChat's answer to a share: the share is over, so the screen WeChat came back to closes. */
    public void onResp(BaseResp resp) {
        Logger.info(TAG, "share result %d %s", resp.errCode, resp.errStr);
        activity.finish();
    }

    public boolean isWechatInstalled() {
        return api.isWXAppInstalled();
    }

    public void shareWebPage(String url, String title, String description, Bitmap thumb, boolean timeline) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(page);
        message.title = title;
        message.description = description;
        if (thumb != null) {
            message.thumbData = thumbnail(thumb);
        }
        send("webpage", message, timeline);
    }

    public void shareImage(String path, boolean timeline) throws ChinaShareUtil.ShareException {
        Bitmap bitmap = ChinaShareUtil.decodeImage(path);
        WXImageObject image = new WXImageObject();
        image.setImagePath(path);
        WXMediaMessage message = new WXMediaMessage(image);
        message.thumbData = thumbnail(bitmap);
        bitmap.recycle();
        send("img", message, timeline);
    }

    private void send(String type, WXMediaMessage message, boolean timeline) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = type + System.currentTimeMillis();
        req.message = message;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        if (!api.sendReq(req)) {
            Logger.warn(TAG, "WeChat took no %s share", type);
        }
    }

    private static byte[] thumbnail(Bitmap bitmap) {
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        if (thumb != bitmap) {
            thumb.recycle();
        }
        return out.toByteArray();
    }
}
