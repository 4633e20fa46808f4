package companion.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsazo.companion.R;
import com.torsazo.companion.wxapi.WXEntryActivity;

/**
 * The app's ShareHandler, installed in ShareChooser at start: initShare registers the app with
 * WeChat (its app id wechat_app_id), and share opens the app's share sheet (WXEntryActivity) with the
 * link, as BaseShareUtil.startWxShare does: extra_url and extra_title, the title as the
 * description and the app icon as the image. The sheet offers the targets (WeChat friend or
 * timeline, Weibo, QQ) itself, so the target and its app key are not preset.
 */
public class CompanionShareProvider implements ShareHandler {
    private static final String TAG = "CompanionShareProvider";

    @Override
    public void initShare(Context context) {
        String appId = context.getString(R.string.wechat_app_id);
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
        if (!api.registerApp(appId)) {
            Logger3.warn(TAG, "WeChat did not take the registration");
        }
    }

    @Override
    public void share(Context context, String url, String title, String appKey, int shareTaget) {
        Intent intent = new Intent(context, WXEntryActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_description", title);
        intent.putExtra("extra_image_res", R.drawable.ic_launcher);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
