package companion.misc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.torsazo.companion.R;
import com.torsazo.companion.share.ChinaShareUtil;

import java.util.UUID;

/**
 * Shares a web page or an image to Weibo through the Weibo share SDK, and hands Weibo's answer
 * (the intent Weibo comes back with) to the callback.
 */
public class WeiboShareHelper {
    private static final String TAG = "WeiboShareHelper";

    /** Receives Weibo's answer to a share: onResponse(BaseResponse). */
    public interface Callback extends IWeiboHandler.Response {
    }

    private final Activity activity;
    private final IWeiboShareAPI api;
    private Callback callback;

    public WeiboShareHelper(Activity activity) {
        this.activity = activity;
        api = WeiboShareSDK.createWeiboAPI(activity, activity.getString(R.string.weibo_app_key));
        api.registerApp();
    }

    /** A screen recreated while Weibo was in front reads Weibo's answer from its intent. */
    public void onCreate(Callback callback, Bundle savedInstanceState) {
        this.callback = callback;
        if (savedInstanceState != null) {
            api.handleWeiboResponse(activity.getIntent(), callback);
        }
    }

    public void onNewIntent(Intent intent) {
        api.handleWeiboResponse(intent, callback);
    }

    /** Weibo's answer to a share: the share is over, so the share sheet closes. */
    public void onResponse(BaseResponse response) {
        switch (response.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                Logger.info(TAG, "shared");
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                Logger.info(TAG, "share cancelled");
                break;
            default:
                Logger.warn(TAG, "share failed: %d %s", response.errCode, response.errMsg);
                break;
        }
        activity.finish();
    }

    public void shareWebPage(String url, String title, String description, Bitmap thumb) {
        WebpageObject page = new WebpageObject();
        page.identify = UUID.randomUUID().toString();
        page.actionUrl = url;
        page.title = title;
        page.description = description;
        page.defaultText = title;
        if (thumb != null) {
            page.setThumbImage(thumb);
        }
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.mediaObject = page;
        send(message);
    }

    public void shareImage(String text, String path) throws ChinaShareUtil.ShareException {
        ImageObject image = new ImageObject();
        image.imagePath = ChinaShareUtil.imageFile(path).getAbsolutePath();
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.imageObject = image;
        if (!TextUtils.isEmpty(text)) {
            message.textObject = new TextObject();
            message.textObject.text = text;
        }
        send(message);
    }

    private void send(WeiboMultiMessage message) {
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = message;
        if (!api.sendRequest(activity, request)) {
            Logger.warn(TAG, "Weibo took no share");
        }
    }
}
