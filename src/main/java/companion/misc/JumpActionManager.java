/*
 * Carries out an ad tap according to ActionInfo.target. It uses the string maps in ActionInfo for
 * the app component and the extras, and the provider's openUrl for any web link. In both
 * intent-based types the extras are copied as String extras, and a non-zero flag replaces the
 * intent's flags. Unknown target types do nothing.
 */
package companion.misc;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Performs the jump action of an ad: 1 opens the link, 2 starts an intent by action or component,
 * 3 launches an installed app; the link is the fallback where that fails.
 */
public class JumpActionManager {
    private static final String TAG = "JumpActionManager";

    /**
     * In every branch, fallbackUrl is passed to openUrl as its componentName argument and link as
     * the url.
     */
    public static void jump(Context context, String fallbackUrl, ActionInfo info) {
        int target_type = info.target;
        String link = info.link;
        Map<String, String> target_packages = info.component;
        Map<String, String> extra = info.extra;
        switch (target_type) {
            /*web jump*/
            case 1:
                // 外链跳转,务必要有link项
                if (!TextUtils.isEmpty(link)) {
                    // With an empty link this type does nothing.
                    AdManager.getProvider().openUrl(context, fallbackUrl, link);
                }
                break;

            /*invoke intent*/
            case 2:
                String packageName = "";
                String fullClassName = "";
                Intent intent = new Intent();

                // action的值存在，则从action里面获取值跳转
                if (!TextUtils.isEmpty(info.intentAction)) {
                    String action = info.intentAction;
                    intent.setAction(action);
                } else {
                    // 否则走指定的component
                    if (target_packages != null && !target_packages.isEmpty()) {
                        // Only the last entry iterated is kept, so a map with several entries
                        // yields one component, and which one depends on the map's iteration
                        // order.
                        for (Map.Entry<String, String> appIds : target_packages.entrySet()) {
                            packageName = appIds.getKey();
                            fullClassName = appIds.getValue();
                        }
                    }
                    // The class name is the package with the value appended: key com.a and value
                    // .Main give com.a.Main; with no entries both parts are empty strings.
                    ComponentName componentName = new ComponentName(packageName, packageName + fullClassName);
                    intent.setComponent(componentName);
                }
                // 解析extra数据放入intent
                if (extra != null && !extra.isEmpty()) {
                    for (Map.Entry<String, String> en : extra.entrySet()) {
                        String key = en.getKey();
                        String value = en.getValue();
                        intent.putExtra(key, value);
                    }
                }
                // 设置flag
                if (info.flag != 0) {
                    // setFlags replaces rather than adds, so any flag the intent already had is
                    // overwritten.
                    intent.setFlags(info.flag);
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.info(TAG, "resolve jumpIntent failed: ", e);
                    if (!TextUtils.isEmpty(link)) {
                        AdManager.getProvider().openUrl(context, fallbackUrl, link);
                    }
                }
                Logger.debug(TAG, "resolve jumpIntent successful");
                break;

            /*launch installed app, else open the link*/
            case 3:
                // 通过查看应用是否存在，确认是启动应用还是打开链接
                String appPkgName = "";
                String appJumpUrl = "";
                if (target_packages != null && !target_packages.isEmpty()) {
                    // As in type 2, the last map entry iterated supplies the package name.
                    for (Map.Entry<String, String> appIds : target_packages.entrySet()) {
                        appPkgName = appIds.getKey();
                        appJumpUrl = appIds.getValue();
                        Logger.debug(TAG, "appPkgName " + appPkgName);
                    }
                }
                // 从本机判断是否存在，存在则启动
                Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(appPkgName);
                if (appIntent != null) {
                    Logger.debug(TAG, "app installed, jump succeed");
                    if (extra != null && !extra.isEmpty()) {
                        Iterator iterator = extra.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            Logger.debug(TAG, "entry.getKey()" + entry.getKey() + " entry.getValue() " + entry.getValue());
                            // Keys and values are cast to String, matching the map's declared
                            // types.
                            appIntent.putExtra((String) entry.getKey(), (String) entry.getValue());
                        }
                    }
                    if (info.flag != 0) {
                        appIntent.setFlags(info.flag);
                    }
                    // Unlike type 2, a failure to start here is not caught and does not fall back
                    // to the link.
                    context.startActivity(appIntent);
                } else {
                    Logger.debug(TAG, "query app failed, will see h5");
                    if (!TextUtils.isEmpty(link)) {
                        AdManager.getProvider().openUrl(context, fallbackUrl, link);
                    }
                }
                break;
            default:
                break;
        }
    }
}
