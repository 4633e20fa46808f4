package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evrovan.map.loc.SGLocService;
import com.torsazo.companion.account.home.AccountHomeActivity;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.ticpay.ui.PaymentCenterActivity;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;

import companion.misc.AccountUtils;
import companion.misc.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * The launcher's routing: StartEntry started from the launcher intent (or the PAYMENT action)
 * starts the next screen 1 s after it resumes and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindLocationService() {
        // The system binds the location service the splash asks for a location.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SGLocService.class),
                new ComponentName(app, SGLocService.class),
                Robolectric.buildService(SGLocService.class).create().get().onBind(null));
    }

    private static void signIn(Application app) {
        AccountInfo account = new AccountInfo();
        account.setAccountId("acc-1");
        AccountUtils.saveAccountInfo(app, account);
    }

    /** Launches StartEntry with the intent, lets its routing run and answers the screen it started. */
    private Intent route(Intent intent) {
        StartEntry start = Robolectric.buildActivity(StartEntry.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(start.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(start.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void withoutAnAccountTheLauncherOpensTheSignInHome() {
        Intent next = route(launcher());
        assertEquals(AccountHomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
    }

    @Test
    public void aSignedInUserWhoMustPairIsSentToTheQrScan() {
        signIn(app);
        assertTrue(AppPrefs.needsPairing(app));
        Intent next = route(launcher());
        assertEquals(ScanQrActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aPairedUserGetsTheHomeScreenAndThePaymentActionThePaymentCenter() {
        signIn(app);
        AppPrefs.saveDeviceAddress(app, "00:11:22:AA:BB:01");
        assertFalse(AppPrefs.needsPairing(app));
        assertEquals(MainActivity.class.getName(), route(launcher()).getComponent().getClassName());

        Intent payment = new Intent("com.torsazo.companion.action.PAYMENT").setPackage(app.getPackageName());
        assertEquals(StartEntry.class.getName(),
                app.getPackageManager().resolveActivity(payment, 0).activityInfo.name);
        assertEquals(PaymentCenterActivity.class.getName(),
                route(payment.setClass(app, StartEntry.class)).getComponent().getClassName());
    }
}
