/*
 * Fills a QaRequest using the current location's address, app and device identifiers, a fresh
 * message id, and the keyword and version from param. The device id fills both device_id and
 * user_id. query_type defaults to text when historyType is null, and task is assigned only when it
 * is not blank.
 */
package companion.misc;

import android.content.Context;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.speech.onebox.QueryParam;
import com.torsazo.watch.net.QaRequest;

public class QaRequestFactory {

    public static QaRequest buildQaRequest(Context context, QueryParam param,
        String task, String historyType) {
        QaRequest request = new QaRequest();
        request.address = LocationService2.getInstance().getLocation()
            .getAddress();
        request.appkey = CompanionApplication.getAppkey();
        request.channel = AppUtils.getUmengChannel();
        request.device_id = DeviceIdProvider.getDeviceId(context);
        request.device_model = AppUtils.getDeviceInfo();
        request.msg_id = AppUtils.generateUuid();
        request.need_recommend = true;
        request.output = "watch";
        request.query = param.keyword;
        // versionCode is sent as its decimal string; for example, 120 becomes "120".
        request.version = Integer.toString(param.versionCode);

        if (historyType != null) {
            request.query_type = historyType;
        } else {
            request.query_type = "text";
        }

        if (StringUtils.isNotBlank(task)) {
            request.task = task;
        }
        request.user_id = DeviceIdProvider.getDeviceId(context);
        return request;
    }

}
