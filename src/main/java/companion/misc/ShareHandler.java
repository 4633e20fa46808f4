package companion.misc;

import android.content.Context;

/**
 * 等同于分享web链接
 * 可以自己创建分享的子类，并通过ShareChooser提供
 *
 */
public interface ShareHandler {

    /**
     * Initializes sharing.
     *
     * @param context
     */
    void initShare(Context context);

    /**
     * share to same vender OR other venders.
     *
     * @param context
     * @param url        分享web的URL
     * @param title      分享的标题
     * @param appKey     分享目标的APPKEY
     * @param shareTaget 指定分享到哪里的shareTarget
     */
    void share(Context context, String url, String title, String appKey, int shareTaget);

}
