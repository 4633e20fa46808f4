package com.torsazo.companion.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;

import java.net.URLEncoder;

import companion.misc.AccountUtils;
import companion.misc.AlipayHelper;
import companion.misc.ApiRequest;
import companion.misc.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.AccountServiceStandIn;
import testing.MainLooperWaits;

@RunWith(RobolectricTestRunner.class)
public class BindAlipayActivityTest {

    private final AccountServiceStandIn service = new AccountServiceStandIn();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        service.start();
        AccountInfo account = new AccountInfo();
        account.setWwid("wwid-7");
        AccountUtils.saveAccountInfo(app, account);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    static void installAlipay() {
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
    }

    /** Waits until the latest dialog shows the title. */
    static Dialog awaitDialog(final int titleRes) {
        assertTrue(MainLooperWaits.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView title = d == null ? null : (TextView) d.findViewById(R.id.confirm_title);
            return d != null && d.isShowing() && title != null
                    && RuntimeEnvironment.getApplication().getString(titleRes).equals(title.getText().toString());
        }));
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** Started with the intent MainActivity's checkBindAlipay sends. */
    private ActivityController<BindAlipayActivity> open() {
        Intent intent = new Intent(app, BindAlipayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return Robolectric.buildActivity(BindAlipayActivity.class, intent).setup();
    }

    @Test
    public void theStatusQuerySaysNotOpenAndTheBindScreenOffersBinding() {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        final CheckBindPaymentResponse[] reply = new CheckBindPaymentResponse[1];
        AlipayHelper.queryBindStatus(main, new ApiRequest.ApiCallback<CheckBindPaymentResponse>() {
            @Override
            public void onResponse(CheckBindPaymentResponse response, boolean fromCache) {
                reply[0] = response;
            }

            @Override
            public void onError(VolleyError error, boolean cached) {
            }
        });
        assertTrue(MainLooperWaits.until(() -> reply[0] != null));
        assertTrue(reply[0].isSuccess());
        assertFalse(reply[0].isOpen);
        assertTrue(new String(service.lastRequest().body).contains("\"wwid\":\"wwid-7\""));

        open();

        awaitDialog(R.string.bind_alipay_no_pwd_title);
    }

    @Test
    public void withAlipayTheBindGoesToAlipayAndTheRecheckSaysFailed() throws Exception {
        installAlipay();
        AppPrefs.setAlipayNoPwdOpen(true);
        ActivityController<BindAlipayActivity> controller = open();
        BindAlipayActivity screen = controller.get();

        click(awaitDialog(R.string.bind_alipay_no_pwd_title), R.id.confirm_submit);
        assertTrue(MainLooperWaits.until(() -> shadowOf(screen).peekNextStartedActivity() != null));

        Intent alipay = shadowOf(screen).getNextStartedActivity();
        String redirect = "https://" + AccountServiceStandIn.HOST + "/payment/agreement?type=aliPay&wwid=wwid-7";
        assertEquals("alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(redirect, "UTF-8"),
                alipay.getDataString());
        controller.pause().stop().restart().resume();
        click(awaitDialog(R.string.bind_alipay_no_pwd_fail), R.id.confirm_submit);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(AppPrefs.isAlipayNoPwdOpen());
    }

    @Test
    public void withoutAlipayTheInstallDialogOpensTheAlipayPageAndEndsCanceled() {
        BindAlipayActivity screen = open().get();

        click(awaitDialog(R.string.bind_alipay_no_pwd_title), R.id.confirm_submit);
        click(awaitDialog(R.string.alipay_install_title), R.id.confirm_submit);

        assertEquals("https://mobile.alipay.com/index.htm", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(service.requests().isEmpty());
    }

    @Test
    public void aFailedRecheckOffersRetry() throws Exception {
        installAlipay();
        ActivityController<BindAlipayActivity> controller = open();
        BindAlipayActivity screen = controller.get();
        click(awaitDialog(R.string.bind_alipay_no_pwd_title), R.id.confirm_submit);
        assertTrue(MainLooperWaits.until(() -> shadowOf(screen).peekNextStartedActivity() != null));
        service.stop();

        controller.pause().stop().restart().resume();
        Dialog failed = awaitDialog(R.string.bind_check_fail_title);
        assertFalse(screen.isFinishing());

        service.start();
        click(failed, R.id.confirm_submit);
        awaitDialog(R.string.bind_alipay_no_pwd_fail);
    }
}
