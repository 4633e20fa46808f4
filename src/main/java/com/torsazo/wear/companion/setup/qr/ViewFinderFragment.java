/*
 * Runs the QR scanning screen that pairs a Bluetooth device, and also offers logout, manual
 * pairing and an FAQ dialog. Each decoded code reaches onQRCodeRead, which either opens
 * SetupActivity for a fixed link prefix, or parses query parameters into PairQrInfo, checks the
 * app's build type and region against the code, and then bonds through BluetoothPairManager or
 * shows a download dialog. Bond results come back through the PairListener callbacks and are
 * posted to PairHandler, which updates the dialogs and switches the host activity's fragment. The
 * scanner's setCanScan flag is the shared state: it is turned off while a dialog or bond is
 * pending and turned back on when that ends. initView must run before any callback, because it
 * creates the pair manager and the handler, and the host must be a ScanQrActivity.
 */
package com.torsazo.wear.companion.setup.qr;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.LogoutRequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.account.util.AccountChangeManager;
import com.torsazo.wear.companion.setup.BluetoothPairManager;
import com.torsazo.wear.companion.setup.SetupActivity;
import com.torsazo.wear.companion.setup.qr.view.QRCodeReaderView;
import com.torsazo.wear.util.WatchInfoUtils;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Set;

import companion.misc.AccountManager;
import companion.misc.AccountUtils;
import companion.misc.ApiRequest;
import companion.misc.AppPrefs;
import companion.misc.AppUtils;
import companion.misc.BitmapUtils;
import companion.misc.BluetoothBondHelper;
import companion.misc.ConfirmDialog;
import companion.misc.LogManager2;
import companion.misc.RestApiManager;

public class ViewFinderFragment extends Fragment implements View.OnClickListener,
        BluetoothPairManager.PairListener, QRCodeReaderView.OnQRCodeReadListener {
    private static final String TAG = "ViewFinderFragment";
    /**
     * Package name of the overseas build, used to form the store link offered when a domestic
     * build scans an overseas code.
     */
    private static final String OVERSEA_PACKAGE_NAME = "com.torsazo.companion.global";
    /**
     * Compared as a string with AppUtils.getVersionCode(); when equal, checkIfOverseaTypeMatches
     * skips the build type check entirely.
     */
    private static final String OVERSION_TEST_VERSION_NUMBER = "13000";
    private static final String GOOGLE_PLAY_DOWNLOAD_URL = "https://play.google.com/store/apps/" +
            "details?id=" + OVERSEA_PACKAGE_NAME;
    /**
     * Offered when an overseas build scans a code from a non-overseas device (see
     * isThrowOverseaMisMatch).
     */
    private static final String CHINA_DOWNLOAD_URL = "http://qr.example/api/" +
            "qrdownload/mecury_companion";
    /**
     * Any scanned text starting with this prefix skips parameter parsing and goes straight to
     * pairNewDevice.
     */
    private static final String TICWATCH_ONE_URL = "http://qr.example/api/" +
            "qrdownload/kehuduan";

    /**
     * Message codes posted by onSuccess, onFail and onTimeout and dispatched in
     * PairHandler.handleMessage.
     */
    private static final int MSG_PAIR_SUCCESS = 1;
    private static final int MSG_PAIR_FAIL = 2;
    private static final int MSG_PAIR_TIMEOUT = 3;

    /**
     * Camera scanner; its setCanScan flag is switched off while a dialog or bond is pending and
     * back on when the user closes it.
     */
    private QRCodeReaderView mDecoderView;
    private AccountManager mAccountSettings;
    /**
     * Created in initView, then released and nulled in onDestroyView; bond attempts report back to
     * this fragment as its PairListener.
     */
    private BluetoothPairManager mBluetoothPairManager;
    /**
     * Progress dialog shown while bonding; a new one is built only when none is showing, so repeat
     * scans do not stack dialogs.
     */
    private ConfirmDialog mPairingDialog;
    private ConfirmDialog mPairingFailDialog;

    private Button mLogoutBtn;
    /**
     * Pending logout request, set once account clean-up finishes and cancelled in finishLogout.
     */
    private Request mLogoutRequest;

    private PairHandler mPairHandler;
    /**
     * Kept so startDownloadOld does not show a second copy and onDestroyView can dismiss it.
     */
    private OverSeaOldversionDialog mDialog;

    /**
     * Handle returned by AccountChangeManager.notifyLogout, cancelled in finishLogout.
     */
    private AccountChangeManager.EventDispatcher mLogoutEventSender;

    /**
     * Logout reply handler: a successful response leaves the screen, going to login or home by the
     * success flag, and both paths end in finishLogout so the button is enabled again.
     */
    private ApiRequest.ApiCallback<ResponseBean> mListener =
            new ApiRequest.ApiCallback<ResponseBean>() {
                @Override
                public void onResponse(ResponseBean data, boolean success) {
                    if (data.isSuccess()) {
                        if (success) {
                            AccountUtils.goToLogin(getActivity());
                        } else {
                            AccountUtils.goToHome(getActivity());
                        }
                    }
                    finishLogout();
                }

                @Override
                public void onError(VolleyError error, boolean success) {
                    // An error only shows a toast; the screen stays put.
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    finishLogout();
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's own layout params are not resolved
        // against the container.
        return inflater.inflate(R.layout.fragment_view_finder, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onDestroyView() {
        // release() is called once and the field nulled, so a second destroy does not release
        // again.
        if (mBluetoothPairManager != null) {
            mBluetoothPairManager.release();
            mBluetoothPairManager = null;
        }
        // Dismissed only while added, since a dialog fragment that was never shown or was already
        // removed has nothing to dismiss.
        if (mDialog != null && mDialog.isAdded()) {
            mDialog.dissMissDialog();
        }
        super.onDestroyView();
    }

    private void initView(View view) {
        mDecoderView = (QRCodeReaderView) view.findViewById(R.id.qrdecoderview);
        mDecoderView.setOnQRCodeReadListener(this);
        mLogoutBtn = (Button) view.findViewById(R.id.log_out_btn);
        mLogoutBtn.setOnClickListener(this);
        view.findViewById(R.id.pair_btn).setOnClickListener(this);
        view.findViewById(R.id.faq_btn).setOnClickListener(this);
        mAccountSettings = AccountManager.getInstance(getActivity());
        // The host decides whether logout is offered; when it is not, the button is hidden rather
        // than disabled.
        if (!((ScanQrActivity) getActivity()).canLogout()) {
            mLogoutBtn.setVisibility(View.GONE);
        }
        // This fragment is the listener, so results arrive through onSuccess, onFail and
        // onTimeout.
        mBluetoothPairManager = new BluetoothPairManager(getActivity(), this);
        // Created on the thread running initView, so queued pair results are handled on that
        // thread; it holds the fragment only weakly.
        mPairHandler = new PairHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning is re-enabled on each resume, for example after returning from the activity
        // started by pairNewDevice.
        mDecoderView.setCanScan(true);
    }

    /**
     * Hands pairing to SetupActivity with the pair_new_device extra; because
     * startActivityForResult is called on the activity, the result with request code 99 goes to
     * the host activity, not this fragment.
     */
    public void pairNewDevice() {
        LogManager2.logMessage(TAG, "pairNewDevice");
        Intent intent = new Intent(getActivity(), SetupActivity.class);
        intent.putExtra("pair_new_device", true);
        getActivity().startActivityForResult(intent, 99);
    }

    /**
     * Does nothing when either name or address is empty, which resolveQrResult allows, since it
     * checks only that the parameters are present.
     */
    public void pairDeviceWithAddress(PairQrInfo bleInfo) {
        LogManager2.logFormat(TAG, "pairDeviceWithAddress %s", bleInfo.deviceAddress);
        if (!TextUtils.isEmpty(bleInfo.deviceName) && !TextUtils.isEmpty(bleInfo
                .deviceAddress)) {
            // Scanning stops before the dialog appears so that a second code cannot start a
            // parallel bond.
            mDecoderView.setCanScan(false);
            showPairingDialog();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // getRemoteDevice rejects malformed addresses, which is why onQRCodeRead checks the
            // address with checkBluetoothAddress before calling here.
            BluetoothDevice device = adapter.getRemoteDevice(bleInfo.deviceAddress);
            // An intact existing bond counts as done: the dialog closes, scanning resumes and a
            // toast reports it. A bond that BluetoothBondHelper reports broken falls through and
            // is paired again.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED && !BluetoothBondHelper
                    .isBondBroken(device)) {
                cancelPairingDialog();
                mDecoderView.setCanScan(true);
                Toast.makeText(getActivity(), R.string.bluetooth_already_paired,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The result arrives later through the PairListener callbacks and PairHandler.
            mBluetoothPairManager.pairWithDevice(device);
        }
    }

    @Override
    public void onQRCodeRead(String text, byte[] data, Camera.Parameters parameters) {
        if (text.startsWith(TICWATCH_ONE_URL)) {
            mDecoderView.setCanScan(false);
            pairNewDevice();
        } else {
            // A null result (no deviceName or deviceAddress parameter) must be tested first. The
            // || then skips checkIfVersionTypeMatches, which reads bleInfo fields, and the inner
            // null check drops the code, as does one whose deviceAddress is not a MAC address, so
            // unrelated QR codes are ignored and scanning stays on.
            PairQrInfo bleInfo = resolveQrResult(text);
            if (bleInfo == null
                    || checkIfVersionTypeMatches(text, bleInfo)) {
                if (bleInfo != null && BluetoothAdapter.checkBluetoothAddress(bleInfo
                        .deviceAddress)) {
                    // Checks run in this order, so an overseas device with no versionName goes to
                    // the old-version dialog whatever the app's region, once the version check has
                    // passed.
                    if (isThrowOldVersionMisMatch(bleInfo)) {
                        startDownloadOld();
                    } else if (isThrowOverseaMisMatch(bleInfo)) {
                        showPairFailedDialog(R.string.tips_pair_failed_china_msg,
                                CHINA_DOWNLOAD_URL);
                    } else if (isThrowChinaMisMatch(bleInfo)) {
                        showPairFailedDialog(R.string.tips_pair_failed_oversea_msg,
                                GOOGLE_PLAY_DOWNLOAD_URL);
                    } else {
                        pairDeviceWithAddress(bleInfo);
                        // The frame is converted off the main thread, and only when bytes were
                        // supplied.
                        if (data != null && data.length > 0) {
                            new BgTask(data, parameters).execute();
                        }
                    }

                }
            }
        }
    }


    /**
     * Reuses the current dialog only while it is added, attached and resumed; otherwise it builds
     * a new one. Scanning resumes only when the dialog reports dismissal and this fragment is
     * still added, which also clears mDialog so the next mismatch gets a fresh dialog.
     */
    private void startDownloadOld() {
        mDecoderView.setCanScan(false);
        LogManager2.logInfo(TAG, "set scan false");
        if (mDialog == null || !mDialog.isAdded() || mDialog.isDetached() || !mDialog
                .isResumed()) {
            mDialog = new OverSeaOldversionDialog();
            // Gives the dialog fragment this fragment as its target.
            mDialog.setTargetFragment(this, 0);
            mDialog.setCallabck(new OverSeaOldversionDialog.OnDissMissCallback() {
                @Override
                public void onDisMiss() {
                    if (isAdded()) {
                        mDecoderView.setCanScan(true);
                        mDialog = null;
                        LogManager2.logInfo(TAG, "set scan true");
                    }
                }
            });
            mDialog.show(getFragmentManager(), "oversea");
        }
    }


    /**
     * isOverSeaWatch is checked first; TextUtils.isEmpty treats null and an empty string alike, so
     * either one leads to the old-version path.
     */
    private boolean isThrowOldVersionMisMatch(@NonNull PairQrInfo qrInfo) {
        // old version Ticwatch2 will not has a version info.
        return isOverSeaWatch(qrInfo) && TextUtils.isEmpty(qrInfo.versionName);
    }

    /**
     * Decided only by the app's region flag and isOverSeaWatch; versionName plays no part.
     */
    private boolean isThrowOverseaMisMatch(@NonNull PairQrInfo qrInfo) {
        // 国际版，扫到了国行的二维码
        return AppUtils.isOverseas(getActivity()) && !isOverSeaWatch
                (qrInfo);
    }

    // 国行，扫到了国际版二维码
    private boolean isThrowChinaMisMatch(@NonNull PairQrInfo qrInfo) {
        // Mirror of isThrowOverseaMisMatch; the two cannot both be true, since one needs the app
        // overseas and the other needs it not.
        return !AppUtils.isOverseas(getActivity()) &&
                isOverSeaWatch(qrInfo);
    }

    /**
     * A code counts as overseas when deviceName starts with the overseas prefix, when deviceName
     * is non-empty and adapterName starts with the overseas adapter prefix, or when region is
     * exactly "global". Note that empty is true when the prefix is absent, so !empty means it
     * matched. Example: deviceName "X", adapterName null, region "global" gives false at first,
     * then true at the region test.
     */
    private boolean isOverSeaWatch(@NonNull PairQrInfo qrInfo) {
        boolean needFix = false;
        if (!TextUtils.isEmpty(qrInfo.deviceName)) {
            boolean empty = !qrInfo.deviceName.startsWith("Ticwatch2-i18n");
            boolean qind = (!TextUtils.isEmpty(qrInfo.adapterName)) && qrInfo.adapterName
                    .startsWith("Ticwatch2i");
            needFix = !empty || qind;
        }
        // equals is called on the literal, so a null region gives false instead of throwing.
        needFix = needFix || "global".equals(qrInfo.region);
        return needFix;
    }

    /**
     * Returns whether the app's build type matches the code's; on a mismatch it also tries to open
     * the download dialog, so a false result makes onQRCodeRead drop the code.
     */
    private boolean checkIfVersionTypeMatches(String text, @NonNull PairQrInfo bleInfo) {
        boolean versionTypeMatch;
        if (AppUtils.isOverseas(getActivity())) {
            versionTypeMatch = checkIfOverseaTypeMatches(text, bleInfo);
        } else {
            String versionNameInQR = bleInfo.versionName;
            // If the lookup throws, this empty string is what gets passed to getVersionType.
            String versionNameCurrent = "";
            try {
                versionNameCurrent = getActivity().getPackageManager().getPackageInfo
                        (getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            int typeCurrent = WatchInfoUtils.getVersionType(versionNameCurrent);
            if (TextUtils.isEmpty(versionNameInQR)) { // old version
                // A code with no versionName matches only when the app's type is 0 or 3; on a
                // mismatch the dialog describes the code as type 0.
                versionTypeMatch =
                        typeCurrent == 0 || typeCurrent == 3;
                if (!versionTypeMatch) {
                    showDownloadDialog(text, 0, typeCurrent);
                }
            } else {
                // new version
                int typeQr = WatchInfoUtils.getVersionType(versionNameInQR);
                // Both names are typed by the same WatchInfoUtils.getVersionType, so only equal
                // results pass.
                versionTypeMatch = typeQr == typeCurrent;
                if (!versionTypeMatch) {
                    showDownloadDialog(text, typeQr, typeCurrent);
                }
            }
        }
        return versionTypeMatch;
    }

    /**
     * Overseas variant using the AppUtils type helpers: a missing versionName (null) always
     * passes, but an empty one is still typed and compared, and the test version code skips the
     * check altogether.
     */
    private boolean checkIfOverseaTypeMatches(String text, @NonNull PairQrInfo bleInfo) {
        boolean versionTypeMatch = true;
        String versionNameInQR = bleInfo.versionName;
        if (OVERSION_TEST_VERSION_NUMBER.equals(AppUtils.getVersionCode())) {
            return true;
        }
        if (versionNameInQR != null) {
            int typeCurrent = AppUtils.getVersionType(getActivity());
            int typeQr = AppUtils.getVersionTypeFromName(versionNameInQR);
            versionTypeMatch = typeQr == typeCurrent;
            if (!versionTypeMatch) {
                showDownloadDialog(text, typeQr, typeCurrent);
            }
        }
        return versionTypeMatch;
    }

    /**
     * text is the whole scanned string, used as the download link; the int types become labels
     * through getVersionTypeDescription.
     */
    private void showDownloadDialog(String text, int qrType, int typeCurrent) {
        final String downloadUrl = text;
        showDownloadDialog(downloadUrl, getVersionTypeDescription(qrType),
                getVersionTypeDescription(typeCurrent));
    }

    /**
     * Shows nothing when a label or the link is empty, or when the link's scheme is not http or
     * https, so only those schemes reach ACTION_VIEW. In those cases scanning is left on, and the
     * caller's false result simply drops the code.
     */
    private void showDownloadDialog(String downloadUrl, final String qrType,
                                    final String typeCurrent) {
        if (TextUtils.isEmpty(qrType)
                || TextUtils.isEmpty(typeCurrent)
                || TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        String scheme = Uri.parse(downloadUrl).getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return;
        }
        LogManager2.logMessage(TAG, "DownLoad url is: " + downloadUrl);
        final String finalDownloadUrl = downloadUrl;
        mDecoderView.setCanScan(false);
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setButtons(getString(R.string.tips_pair_cancel), getString(R.string
                .tips_pair_download));
        // The message gets the current type label first, then the code's type label twice.
        dialog.setContent(getString(R.string.tips_version_not_match, typeCurrent, qrType,
                qrType));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
                mDecoderView.setCanScan(true);
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                mDecoderView.setCanScan(true);
                // Scanning resumes before the link opens; the dialog is dismissed on either
                // button.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(finalDownloadUrl)));
            }
        });
        dialog.show();
    }

    /**
     * Overseas builds: 2 is beta and any other value is release. Domestic builds: 1 is beta, 2 is
     * internal and any other value is release; for example, type 3 on a domestic build gives the
     * release label.
     */
    private String getVersionTypeDescription(int versionType) {
        if (AppUtils.isOverseas(getActivity())) {
            return versionType == 2 ? getString(R.string
                    .version_beta) : getString(R.string.version_release);
        }
        return versionType == 1 ? getString(R.string.version_beta) :
                (versionType == 2 ? getString(R.string
                        .version_internal) : getString(R.string.version_release));
    }

    /**
     * Region mismatch dialog; unlike showDownloadDialog it does not check the link, because both
     * callers pass fixed constants.
     */
    private void showPairFailedDialog(@StringRes int msgId, String downloadUrl) {
        mDecoderView.setCanScan(false);
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setTitleAndContent(R.string.tips_oversea_title, msgId);
        dialog.setButtons(getString(R.string.tips_pair_cancel), getString(R.string
                .tips_pair_download));
        final String downloadUrlTemp = downloadUrl;
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
                mDecoderView.setCanScan(true);
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                mDecoderView.setCanScan(true);
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(downloadUrlTemp)));
            }
        });
        dialog.show();
    }

    /**
     * Returns null for empty text, for a non-hierarchical URI such as "mailto:x" (which has no
     * query parameters), or when either required parameter is absent. Presence alone is checked,
     * so values may be empty; the other fields are null when missing.
     */
    private PairQrInfo resolveQrResult(String text) {
        PairQrInfo pairQrInfo = null;
        // The first parse only guards against opaque URIs, on which getQueryParameterNames throws
        // UnsupportedOperationException.
        if (!TextUtils.isEmpty(text) && Uri.parse(text).isHierarchical()) {
            Uri uri = Uri.parse(text);
            Set<String> queryParameterNames = uri.getQueryParameterNames();
            if (queryParameterNames.contains("deviceName") && queryParameterNames.contains
                    ("deviceAddress")) {
                pairQrInfo = new PairQrInfo();
                // getQueryParameter returns the first decoded value, so a repeated parameter keeps
                // its first occurrence.
                pairQrInfo.deviceName = uri.getQueryParameter("deviceName");
                pairQrInfo.deviceAddress = uri.getQueryParameter("deviceAddress");
                pairQrInfo.versionName = uri.getQueryParameter("versionName");
                pairQrInfo.versionNumber = uri.getQueryParameter("versionNumber");
                pairQrInfo.adapterName = uri.getQueryParameter("adapterName");
                pairQrInfo.region = uri.getQueryParameter("region");
            }
        }

        return pairQrInfo;
    }

    @Override
    public void cameraNotFound() {
        // Switches to the UI thread before building the dialog, since views may only be touched
        // there; only the confirm button dismisses it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ConfirmDialog dialog = new ConfirmDialog(getActivity(), true);
                dialog.setTitleAndContent(getResources().getString(R.string.camera_disable_title),
                        getResources().getString(R.string.camera_disable_content));
                dialog.setConfirmText(getResources().getString(R.string.dialog_optimise_cancel));
                dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSubmit() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void QRCodeNotFoundOnCamImage() {
    }

    /**
     * Disabled and greyed out during logout; finishLogout enables it again in white.
     */
    private void changeSignOutBtn(boolean enable) {
        mLogoutBtn.setEnabled(enable);
        if (enable) {
            mLogoutBtn.setTextColor(Color.WHITE);
        } else {
            mLogoutBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        }
    }

    /**
     * Logout has two stages: after confirmation the button is disabled and AccountChangeManager is
     * asked to clean up, and only once it reports the clean-up finished is the server request
     * sent, with its reply going to mListener.
     */
    private void doLogout() {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity(), true);
        dialog.setTitleAndContent(getResources().getString(R.string.logout_title),
                getResources().getString(R.string.logout_content));
        dialog.setButtons(getResources().getString(R.string.logout_cancel),
                getResources().getString(R.string.logout_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                changeSignOutBtn(false);
                mLogoutEventSender = AccountChangeManager.getInstance()
                        .notifyLogout(new AccountChangeManager.CleanFinishedListener() {
                            @Override
                            public void onCleanFinished() {
                                mLogoutRequest = logOutRequest();
                            }
                        });
            }
        });
        dialog.show();
    }

    /**
     * Sends the session id held by AccountManager; the returned Request is stored so finishLogout
     * can cancel it.
     */
    private Request logOutRequest() {
        LogoutRequestBean bean = new LogoutRequestBean();
        bean.setSessionId(mAccountSettings.getSessionId());
        return RestApiManager.sendRequest(getActivity(), bean, mListener);
    }

    /**
     * Cancels and clears the clean-up handle and the request, so a second call finds nothing to
     * cancel, then enables the button.
     */
    private void finishLogout() {
        if (mLogoutEventSender != null) {
            mLogoutEventSender.cancel();
            mLogoutEventSender = null;
        }
        if (mLogoutRequest != null) {
            mLogoutRequest.cancel();
            mLogoutRequest = null;
        }
        changeSignOutBtn(true);
    }

    /**
     * The FAQ's pair action takes the same route as the pair button, through pairNewDevice.
     */
    private void doPairFaq() {
        final PairFaqDialog pairFaqDialog = new PairFaqDialog(getActivity());
        pairFaqDialog.setCallback(new PairFaqDialog.Callback() {
            @Override
            public void onClose() {
                pairFaqDialog.dismiss();
            }

            @Override
            public void onPair() {
                pairNewDevice();
                pairFaqDialog.dismiss();
            }
        });
        pairFaqDialog.show();
    }

    /**
     * Builds a new fail dialog unless one is already showing; scanning resumes only when its
     * confirm button is pressed, and onCancel does nothing.
     */
    private void showPairFailDialog() {
        if (mPairingFailDialog == null || !mPairingFailDialog.isShowing()) {
            mPairingFailDialog = new ConfirmDialog(getActivity());
            mPairingFailDialog.setTitleAndContent(R.string.tips_pair_timeout,
                    R.string.tips_pair_timeout_desc);
            mPairingFailDialog.setConfirmText(getString(R.string.tips_pair_timeout_confirm));
            mPairingFailDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onSubmit() {
                    mPairingFailDialog.dismiss();
                    mDecoderView.setCanScan(true);
                }
            });
            mPairingFailDialog.show();
        }
    }

    /**
     * A back press that is not a key repeat dismisses the dialog, stops the bond attempt and
     * resumes scanning; returning false also passes the key to the dialog's default handling.
     */
    private void showPairingDialog() {
        if (mPairingDialog == null || !mPairingDialog.isShowing()) {
            mPairingDialog = new ConfirmDialog(getActivity());
            mPairingDialog.setTitle(R.string.tips_pairing);
            mPairingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        mPairingDialog.dismiss();
                        mBluetoothPairManager.stop();
                        mDecoderView.setCanScan(true);
                    }
                    return false;
                }
            });
            mPairingDialog.show();
        }
    }

    private void cancelPairingDialog() {
        if (mPairingDialog != null && mPairingDialog.isShowing()) {
            mPairingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; any other id is ignored.
        int id = view.getId();
        if (id == R.id.log_out_btn) {
            doLogout();
        } else if (id == R.id.pair_btn) {
            pairNewDevice();
        } else if (id == R.id.faq_btn) {
            doPairFaq();
        }
    }

    @Override
    public void onFail(BluetoothDevice device) {
        // Results are posted rather than handled here, so the dialog and fragment work runs on the
        // handler's thread, whatever thread the pair manager calls from.
        mPairHandler.obtainMessage(MSG_PAIR_FAIL, device).sendToTarget();
    }

    @Override
    public void onSuccess(BluetoothDevice device) {
        mPairHandler.obtainMessage(MSG_PAIR_SUCCESS, device).sendToTarget();
    }

    @Override
    public void onTimeout(BluetoothDevice device) {
        mPairHandler.obtainMessage(MSG_PAIR_TIMEOUT, device).sendToTarget();
    }

    @Override
    public void onBluetoothEnabled() {
        // Once Bluetooth is on, scanning is allowed again.
        mDecoderView.setCanScan(true);
    }

    @Override
    public void onBluetoothDisabled() {
        // Bluetooth turning off only drops the pairing dialog; scanning is not re-enabled here.
        cancelPairingDialog();
    }

    /**
     * Turns posted pair results into UI updates; once the fragment has been collected, messages
     * are dropped.
     */
    static class PairHandler extends Handler {
        private WeakReference<ViewFinderFragment> mReference;

        public PairHandler(ViewFinderFragment fragment) {
            mReference = new WeakReference<>(fragment);
        }


        @Override
        public void handleMessage(Message msg) {
            ViewFinderFragment fragment = mReference.get();
            if (fragment != null) {
                LogManager2.logMessage(TAG, "PairHandler handleMessage " + msg.what);
                switch (msg.what) {
                    case MSG_PAIR_SUCCESS:
                        fragment.cancelPairingDialog();
                        // The device name is stored only when non-empty, and then the host
                        // activity switches to its settings fragment.
                        if (!TextUtils.isEmpty(((BluetoothDevice) msg.obj).getName())) {
                            AppPrefs.setPairedDeviceName(((BluetoothDevice) msg.obj).getName());
                        }
                        ((ScanQrActivity) fragment.getActivity()).switchFragmentByKey
                                ("key_settings");
                        break;
                    case MSG_PAIR_FAIL:
                        // Failure and timeout are handled alike: the fail dialog replaces the
                        // pairing dialog, and scanning stays off until the user confirms.
                        fragment.showPairFailDialog();
                        fragment.cancelPairingDialog();
                        break;
                    case MSG_PAIR_TIMEOUT:
                        fragment.showPairFailDialog();
                        fragment.cancelPairingDialog();
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Query parameters read by resolveQrResult; a field is null when its parameter is missing.
     */
    public static class PairQrInfo {


        public String deviceName;
        public String deviceAddress;
        public String versionName;
        public String versionNumber;
        public String adapterName;
        public String region;

        @Override
        public String toString() {
            // Lists deviceName, deviceAddress, versionName and versionNumber.
            StringBuilder sb = new StringBuilder();
            sb.append("PairQrInfo{");
            sb.append("deviceName='").append(deviceName).append('\'');
            sb.append(", deviceAddress='").append(deviceAddress).append('\'');
            sb.append(", versionName='").append(versionName).append('\'');
            sb.append(", versionNumber='").append(versionNumber).append('\'');
            sb.append('}');
            return sb.toString();
        }

    }

    /**
     * Inner class, so it reaches this fragment's getActivity() both in the background step and
     * when posting the bitmap to the host activity.
     */
    class BgTask extends AsyncTask<Void, Void, Bitmap> {

        private byte[] mData;
        private Camera.Parameters mParameters;

        public BgTask(byte[] data, Camera.Parameters parameters) {
            this.mData = data;
            this.mParameters = parameters;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Camera.Size size = mParameters.getPreviewSize();
            int w = size.width;  // 宽度
            int h = size.height;  // 高度
            // Raw preview bytes cannot be decoded by BitmapFactory, so the frame is wrapped as a
            // YuvImage with the preview size and format, compressed whole to JPEG at quality 50,
            // then decoded back.
            YuvImage image = new YuvImage(mData, mParameters.getPreviewFormat(), w,
                    h, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, w, h);
            image.compressToJpeg(rect, 50, baos);
            byte[] byteArray = baos.toByteArray();
            Bitmap bitmapRaw = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            Matrix m = new Matrix();
            // Rotated 90 degrees about its centre, so the dimensions swap; a 1280x720 frame, for
            // example, becomes 720x1280.
            m.setRotate(90, bitmapRaw.getWidth() / 2f, bitmapRaw.getHeight() / 2f);
            bitmapRaw = Bitmap.createBitmap(bitmapRaw, 0, 0, bitmapRaw.getWidth(), bitmapRaw
                    .getHeight(), m, true);
            return BitmapUtils.processScanBitmap(getActivity(), bitmapRaw);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result leaves the background unchanged.
            if (bitmap != null) {
                ((ScanQrActivity) getActivity()).setBgBmp(bitmap);
            }
        }
    }
}
