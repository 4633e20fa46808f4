package companion.misc;

import android.app.Activity;
import android.content.Intent;

import com.torsazo.companion.account.BindWechatSportActivity;

/** The home screen's WeChat sport (Fit overseas) tile. */
public class WechatSportHelper {

    /** Opens the screen that binds the watch's steps to WeChat sport. */
    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, BindWechatSportActivity.class));
    }
}
