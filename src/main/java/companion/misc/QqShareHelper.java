package companion.misc;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.torsazo.companion.R;
import com.torsazo.companion.share.ChinaShareUtil;

/**
 * Shares a web page or a local image to QQ through the QQ SDK.
 */
public class QqShareHelper {
    private static final String TAG = "QqShareHelper";

    private final Activity activity;
    private final Tencent tencent;
    private final IUiListener listener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            Logger.info(TAG, "shared");
        }

        @Override
        public void onError(UiError error) {
            Logger.warn(TAG, "share failed: %d %s", error.errorCode, error.errorMessage);
        }

        @Override
        public void onCancel() {
            Logger.info(TAG, "share cancelled");
        }
    };

    public QqShareHelper(Activity activity) {
        this.activity = activity;
        tencent = Tencent.createInstance(activity.getString(R.string.qq_app_id), activity.getApplicationContext());
    }

    public void shareWebPage(String title, String url, String description, String imagePath) {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, description);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
        tencent.shareToQQ(activity, params, listener);
    }

    public void shareImage(String path) throws ChinaShareUtil.ShareException {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, ChinaShareUtil.imageFile(path).getAbsolutePath());
        tencent.shareToQQ(activity, params, listener);
    }
}
