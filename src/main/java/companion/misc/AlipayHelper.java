/*
 * Wraps the Alipay steps the app needs: checking that the Alipay app is installed, asking the
 * backend whether the current account has a no-password payment bound or requesting that bind,
 * building the two confirm dialogs, and opening Alipay by scheme link or website. Both backend
 * calls build a request tagged "aliPay" with the account's wwid and hand it to RestApiManager,
 * which reports back through the caller's ApiCallback. Nothing here enforces an order between the
 * steps. The second group of methods only forwards to the first, under the names the screens use.
 */
package companion.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsazo.companion.R;
import com.torsazo.companion.payment.BindPaymentBean;
import com.torsazo.companion.payment.BindPaymentResponseBean;
import com.torsazo.companion.payment.CheckBindPaymentBean;
import com.torsazo.companion.payment.CheckBindPaymentResponse;

import java.net.URLEncoder;

public class AlipayHelper {
    /**
     * Detection is by the app's package name only, through PackageUtils.
     */
    public static boolean isAlipayInstalled(Context context) {
        boolean installed = PackageUtils.isInstalled(context, "com.eg.android.AlipayGphone");
        return installed;
    }

    /**
     * The check request carries the payment type and the current account's wwid; the result
     * arrives only through apiCallback.
     */
    public static void queryBindStatus(Activity activity, ApiRequest.ApiCallback<CheckBindPaymentResponse> apiCallback) {
        CheckBindPaymentBean checkbean = new CheckBindPaymentBean();
        checkbean.type = "aliPay";
        checkbean.wwid = AccountManager.getInstance(activity).getWwid();
        RestApiManager.sendRequest(activity, checkbean, apiCallback);
    }

    /**
     * The cancel button is hidden and a single button is set, so the dialog offers exactly one
     * action.
     */
    public static ConfirmDialog createBindDialog(Context context) {
        ConfirmDialog alipayDialog = new ConfirmDialog(context);
        alipayDialog.setContent(R.string.bind_alipay_no_pwd_title, R.string.bind_alipay_no_pwd_desc);
        alipayDialog.setSingleButton(context.getString(R.string.bind_alipay_no_pwd_btn));
        alipayDialog.hideCancelButton();
        return alipayDialog;
    }

    /**
     * Same request shape as queryBindStatus, but with BindPaymentBean, which asks the backend to
     * start the bind rather than report its state.
     */
    public static void bindAlipay(Activity activity, ApiRequest.ApiCallback<BindPaymentResponseBean> apiCallback) {
        BindPaymentBean bindbean = new BindPaymentBean();
        bindbean.type = "aliPay";
        bindbean.wwid = AccountManager.getInstance(activity).getWwid();
        RestApiManager.sendRequest(activity, bindbean, apiCallback);
    }

    /**
     * The given url is URL-encoded so that its own '?', '&' and '=' stay inside the single url
     * parameter of the alipays link. startActivity throws ActivityNotFoundException when no app
     * handles that scheme, so callers check isAlipayInstalled first.
     */
    public static void openAlipayUrl(Context context, String url1) {
        Intent openAlipay = new Intent(Intent.ACTION_VIEW);
        String url = "alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(url1);
        openAlipay.setData(Uri.parse(url));
        context.startActivity(openAlipay);
    }

    /**
     * Unlike the bind dialog, this one keeps both a cancel and a confirm button.
     */
    public static ConfirmDialog createInstallDialog(Context context) {
        ConfirmDialog installDialog = new ConfirmDialog(context);
        installDialog.setContent(R.string.alipay_install_title, R.string.alipay_install_desc);
        installDialog.setButtons(context.getString(R.string.cancel), context.getString(R.string.alipay_install_confirm));
        return installDialog;
    }

    /**
     * Used when the app is missing; the https link opens in whatever handles web links.
     */
    public static void openAlipayWebsite(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://mobile.alipay.com/index.htm"));
        context.startActivity(intent);
    }

    // The screens call the helpers above under these names.

    public static boolean isAlipayAvailable(Context context) {
        return isAlipayInstalled(context);
    }

    public static void checkBindStatus(Activity activity, ApiRequest.ApiCallback<CheckBindPaymentResponse> apiCallback) {
        queryBindStatus(activity, apiCallback);
    }

    public static ConfirmDialog createBindConfirmDialog(Context context) {
        return createBindDialog(context);
    }

    public static void requestNoPwdBind(Activity activity, ApiRequest.ApiCallback<BindPaymentResponseBean> apiCallback) {
        bindAlipay(activity, apiCallback);
    }

    /**
     * Pass the raw url here; openAlipayUrl does the encoding, and encoding it twice would corrupt
     * it.
     */
    public static void openRedirectUrl(Context context, String url) {
        openAlipayUrl(context, url);
    }

    public static ConfirmDialog createOpenAlipayDialog(Context context) {
        return createInstallDialog(context);
    }

    /**
     * Opens the website, not the Alipay app itself.
     */
    public static void openAlipay(Context context) {
        openAlipayWebsite(context);
    }
}
