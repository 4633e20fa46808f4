package companion.misc;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * 提供分享功能。通过该类实现share策略的选择。
 */
public class ShareChooser {

    private static ShareHandler shareProvider = new DefaultShareHandler();

    public static void setShareProvider(@NonNull ShareHandler shareHandle) {
        ShareChooser.shareProvider = shareHandle;
    }

    public static void initShare(Context context) {
        shareProvider.initShare(context);
    }

    /**
     * share to same vender OR other venders.
     *
     * @param context
     * @param url        分享web的URL
     * @param title      分享的标题
     * @param appId      分享目标的APPKEY
     * @param shareTaget 指定分享到哪里的shareTarget
     */
    public static void share(Context context, String url, String title, String appId, int shareTaget) {

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
            Logger.warn("ShareChooser", "Can't share with empty url(%s) or title(%s)", url, title);
            return;
        }

        shareProvider.share(context, url, title, appId, shareTaget);
    }
}
