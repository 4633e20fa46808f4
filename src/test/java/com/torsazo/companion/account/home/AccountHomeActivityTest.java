package com.torsazo.companion.account.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.MainActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.account.ProfileDetailActivity;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.profile.ProfileActivity;
import com.torsazo.companion.account.util.AccountChangeManager;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;
import com.torsazo.wear.util.WearPathUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import companion.misc.AccountManager;
import companion.misc.AccountSettings;
import companion.misc.AccountUtils;
import companion.misc.AppPrefs;
import companion.misc.DataItem;
import companion.misc.DataMap;
import companion.misc.DataMapItem;
import companion.misc.LoginFragment;
import companion.misc.NodeService;
import companion.misc.ResetPasswordFragment;
import companion.misc.SettingsStore;
import companion.misc.SignUpFragment;
import companion.misc.StringHasher;
import companion.misc.WelcomeFragment;
import standin.AccountServiceStandIn;
import testing.MainLooperWaits;
import testing.Sms;

/**
 * Sign-in, sign-up and password reset in AccountHomeActivity, opened as StartEntry opens it with
 * no account, against the account service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountHomeActivityTest {
    private static final String PHONE = "13912345678";
    private static final String PASSWORD = "secret12";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountServiceStandIn server = new AccountServiceStandIn();
    private ServiceController<WearableService> wearable;

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        if (wearable != null) {
            wearable.destroy();
        }
    }

    /** The node service bound to the app's client, so that the data layer's writes land. */
    private void bindDataLayer() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        wearable = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                wearable.get().onBind(bind));
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(Callable<Boolean> condition) {
        assertTrue(MainLooperWaits.until(condition));
    }

    /** As StartEntry opens it when no account id is stored. */
    private AccountHomeActivity openFromStart() {
        Intent intent = new Intent(app, AccountHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AccountHomeActivity host = Robolectric.buildActivity(AccountHomeActivity.class, intent).setup().get();
        idle();
        return host;
    }

    private static Fragment page(Activity host) {
        idle();
        return host.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(Activity host, int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    private static void type(Activity host, int id, String text) {
        ((EditText) host.findViewById(id)).setText(text);
    }

    /** Welcome, then "start": the login page. */
    private AccountHomeActivity openLogin() {
        AccountHomeActivity host = openFromStart();
        host.findViewById(R.id.start_btn).performClick();
        assertTrue(page(host) instanceof LoginFragment);
        return host;
    }

    private void signIn(AccountHomeActivity host, String account, String password) {
        type(host, R.id.phone_number, account);
        type(host, R.id.password, password);
        host.findViewById(R.id.login).performClick();
    }

    /** The data item the app wrote at path, once it is stored. */
    private static DataMap written(String path) {
        DataItem[] item = new DataItem[1];
        until(() -> (item[0] = SettingsStore.dataApi.getDataItem(TorsazoClient.getInstance(),
                WearPathUtils.wearUri(NodeService.getLocalNodeId(), path)).await().getDataItem()) != null);
        return DataMapItem.fromDataItem(item[0]).getDataMap();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** An SMS code the service sent to the account, filled in from the test-made SMS. */
    private void receiveCaptcha(Activity host, String account) {
        host.findViewById(R.id.acquire_captcha).performClick();
        until(() -> server.captchaFor(account) != null);
        idle();
        app.sendBroadcast(Sms.received("10690000", "Your verification code is " + server.captchaFor(account)));
        idle();
        assertEquals(server.captchaFor(account), text(host, R.id.captcha));
    }

    /** Asks, leaves by the page's back arrow before the answer to path comes, then lets the answer in. */
    private void leaveBeforeTheAnswer(AccountHomeActivity host, String path, Runnable ask) {
        boolean[] answered = new boolean[1];
        CompanionApplication.getInstance().appRequestQueue.addRequestFinishedListener(
                request -> answered[0] |= request.getUrl().endsWith(path));
        ask.run();
        host.findViewById(R.id.back).performClick();
        // the back is taken before the answer comes
        host.getFragmentManager().executePendingTransactions();
        until(() -> answered[0]);
        idle();
    }

    @Test
    public void withNoAccountTheWelcomePageShowsAndStartOpensTheLoginPage() {
        AccountHomeActivity host = openFromStart();
        assertTrue(page(host) instanceof WelcomeFragment);

        host.findViewById(R.id.start_btn).performClick();

        assertTrue(page(host) instanceof LoginFragment);
        assertNotNull(((ImageView) host.findViewById(R.id.img)).getDrawable());
    }

    @Test
    public void anUnpairedAccountSignsInWritesTheDataLayerAndGoesToPairing() throws Exception {
        bindDataLayer();
        server.addAccount(PHONE, StringHasher.hash(PASSWORD));
        List<AccountChangeManager.AccountChangeEvent> events = new ArrayList<>();
        AccountChangeManager.AccountChangeListener listener = new AccountChangeManager.AccountChangeListener() {
            @Override
            public void onEvent(AccountChangeManager.AccountChangeEvent event, AccountChangeManager.ResultCallback2 callback) {
                events.add(event);
            }

            @Override
            public void onCancel() {
            }
        };
        AccountChangeManager.getInstance().addListener(listener, false);
        try {
            AccountHomeActivity host = openLogin();
            signIn(host, PHONE, PASSWORD);

            until(host::isFinishing);
            assertEquals(ScanQrActivity.class.getName(), nextStarted().getComponent().getClassName());
            AccountManager account = AccountManager.getInstance(app);
            assertEquals("1", account.getAccountId());
            assertTrue(events.contains(AccountChangeManager.AccountChangeEvent.OnLogin));
            assertEquals(account.getWwid(), written(AccountSettings.Wwid.PATH).getString(AccountSettings.Wwid.KEY));
            assertTrue(written(SettingsStore.LoginState.PATH).getBoolean(SettingsStore.LoginState.KEY));
        } finally {
            AccountChangeManager.getInstance().removeListener(listener);
        }
    }

    @Test
    public void aPairedAccountSignsInToTheHomeScreen() {
        AppPrefs.saveDeviceAddress(app, "00:11:22:AA:BB:CC");
        server.addAccount(PHONE, StringHasher.hash(PASSWORD));
        AccountHomeActivity host = openLogin();
        signIn(host, PHONE, PASSWORD);

        until(host::isFinishing);
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStoresNothing() {
        server.addAccount(PHONE, StringHasher.hash(PASSWORD));
        AccountHomeActivity host = openLogin();
        signIn(host, PHONE, "wrong-one");

        until(() -> text(host, R.id.tips).equals("Wrong account or password"));
        assertNull(AccountManager.getInstance(app).getAccountId());
        assertFalse(host.isFinishing());
    }

    @Test
    public void backAfterCancellingTheLoginWaitReturnsToTheWelcomePage() {
        server.addAccount(PHONE, StringHasher.hash(PASSWORD));
        AccountHomeActivity host = openLogin();

        leaveBeforeTheAnswer(host, "/login", () -> {
            signIn(host, PHONE, PASSWORD);
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_cancel).performClick();
        });
        assertTrue(page(host) instanceof WelcomeFragment);
    }

    @Test
    public void textThatIsNeitherPhoneNorEmailIsRefusedWithoutARequest() {
        AccountHomeActivity host = openLogin();
        signIn(host, "not an account", PASSWORD);

        assertEquals(app.getString(R.string.account_format_error), text(host, R.id.id_error_tip));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void aSignUpWithTheSmsCodeEndsOnTheProfileWithThePairingFlagSet() {
        bindDataLayer();
        // The client set the flag when it connected.
        SettingsStore.PAIRING_FLAGS.setPairingEnabled(TorsazoClient.getInstance(), false).await();
        assertFalse(app.getSharedPreferences("wearable_pairing", 0).getBoolean("pairing_enabled", true));
        AccountHomeActivity host = openLogin();
        host.findViewById(R.id.sign_up).performClick();
        assertTrue(page(host) instanceof SignUpFragment);

        type(host, R.id.phone_number, PHONE);
        receiveCaptcha(host, PHONE);
        type(host, R.id.password, PASSWORD);
        type(host, R.id.confirm_password, PASSWORD);
        host.findViewById(R.id.accept_signup).performClick();

        until(host::isFinishing);
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("wearable_pairing", 0).getBoolean("pairing_enabled", false));
        assertNotNull(AccountManager.getInstance(app).getToken());
    }

    @Test
    public void anAlreadyRegisteredAccountIsLedToSignInWithTheAccountFilledIn() {
        server.addAccount(PHONE, StringHasher.hash(PASSWORD));
        AccountHomeActivity host = openLogin();
        host.findViewById(R.id.sign_up).performClick();
        assertTrue(page(host) instanceof SignUpFragment);
        type(host, R.id.phone_number, PHONE);
        host.findViewById(R.id.acquire_captcha).performClick();

        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tips_phone_signed),
                ((TextView) dialog.findViewById(R.id.confirm_message)).getText().toString());
        dialog.findViewById(R.id.confirm_submit).performClick();

        assertTrue(page(host) instanceof LoginFragment);
        assertEquals(PHONE, text(host, R.id.phone_number));
    }

    @Test
    public void aResetReturnsToTheLoginPageWithTheAccountFilledIn() {
        server.addAccount(PHONE, StringHasher.hash(PASSWORD));
        AccountHomeActivity host = openLogin();
        host.findViewById(R.id.reset_password).performClick();
        assertTrue(page(host) instanceof ResetPasswordFragment);

        type(host, R.id.phone_number, PHONE);
        receiveCaptcha(host, PHONE);
        type(host, R.id.password, "newpass99");
        type(host, R.id.confirm_password, "newpass99");
        host.findViewById(R.id.reset).performClick();

        until(() -> page(host) instanceof LoginFragment);
        assertEquals(PHONE, text(host, R.id.phone_number));
        assertTrue(new String(server.lastRequest().body).contains(StringHasher.hash("newpass99")));
    }

    @Test
    public void backFromTheLoginPageAfterAResetCanAskForACodeAgain() {
        server.addAccount(PHONE, StringHasher.hash(PASSWORD));
        AccountHomeActivity host = openLogin();
        host.findViewById(R.id.reset_password).performClick();
        assertTrue(page(host) instanceof ResetPasswordFragment);
        type(host, R.id.phone_number, PHONE);
        receiveCaptcha(host, PHONE);
        type(host, R.id.password, "newpass99");
        type(host, R.id.confirm_password, "newpass99");
        host.findViewById(R.id.reset).performClick();
        until(() -> page(host) instanceof LoginFragment);

        host.findViewById(R.id.back).performClick();
        assertTrue(page(host) instanceof ResetPasswordFragment);
        type(host, R.id.phone_number, PHONE);
        assertTrue(host.findViewById(R.id.acquire_captcha).isEnabled());
    }

    @Test
    public void backWhileTheCaptchaIsRequestedReturnsToTheLoginPage() {
        server.addAccount(PHONE, StringHasher.hash(PASSWORD));
        AccountHomeActivity host = openLogin();
        host.findViewById(R.id.reset_password).performClick();
        assertTrue(page(host) instanceof ResetPasswordFragment);
        type(host, R.id.phone_number, PHONE);

        leaveBeforeTheAnswer(host, "/captcha", () -> host.findViewById(R.id.acquire_captcha).performClick());
        assertTrue(page(host) instanceof LoginFragment);
    }

    @Test
    public void backWhileTheSignUpCaptchaIsRequestedReturnsToTheLoginPage() {
        AccountHomeActivity host = openLogin();
        host.findViewById(R.id.sign_up).performClick();
        assertTrue(page(host) instanceof SignUpFragment);
        type(host, R.id.phone_number, PHONE);

        leaveBeforeTheAnswer(host, "/captcha", () -> host.findViewById(R.id.acquire_captcha).performClick());
        assertTrue(page(host) instanceof LoginFragment);
    }

    @Test
    public void backAfterCancellingTheResetWaitReturnsToTheLoginPage() {
        server.addAccount(PHONE, StringHasher.hash(PASSWORD));
        AccountHomeActivity host = openLogin();
        host.findViewById(R.id.reset_password).performClick();
        assertTrue(page(host) instanceof ResetPasswordFragment);
        type(host, R.id.phone_number, PHONE);
        receiveCaptcha(host, PHONE);
        type(host, R.id.password, "newpass99");
        type(host, R.id.confirm_password, "newpass99");

        leaveBeforeTheAnswer(host, "/reset_password", () -> {
            host.findViewById(R.id.reset).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_cancel).performClick();
        });
        assertTrue(page(host) instanceof LoginFragment);
    }

    @Test
    public void startWithATokenOpensTheProfileAndGoToLoginForgetsTheAccount() {
        AccountInfo info = new AccountInfo();
        info.setAccountId("7");
        info.setToken("token-7");
        AccountUtils.saveAccountInfo(app, info);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        AccountHomeActivity.start(caller);
        assertEquals(ProfileDetailActivity.class.getName(), nextStarted().getComponent().getClassName());

        AccountUtils.goToLogin(caller);
        assertNull(AccountManager.getInstance(app).getToken());
        assertEquals(AccountHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
