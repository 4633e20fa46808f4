package com.torsazo.companion.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.magic.taxi.didi.MagicDidiBindActivity;
import com.torsazo.companion.magic.taxi.didi.MagicDidiRebindActivity;
import com.torsazo.companion.magic.taxi.uber.MagicUberBindActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import companion.misc.AccountUtils;
import companion.misc.AppPrefs;
import companion.misc.BindFragment;
import companion.misc.BindSuccessFragment;
import companion.misc.CoffeeFragment;
import companion.misc.NoBindFragment;
import companion.misc.TaxiFragment;
import companion.misc.UnbindFragment;
import standin.TaxiServiceStandIn;
import testing.MainLooperWaits;
import testing.Sms;

/**
 * Magic services (MainActivity's magic_taxi tile opens MagicActivity by its intent) and the taxi
 * accounts bound through the taxi service's stand-in, with the SMS codes it sends delivered as
 * test-made SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class MagicServicesTest {
    private static final String PHONE = "13800138000";

    private final Application app = RuntimeEnvironment.getApplication();
    private final TaxiServiceStandIn taxi = new TaxiServiceStandIn();

    @Before
    public void setUp() throws Exception {
        AccountInfo account = new AccountInfo();
        account.setToken("token-of-the-signed-in-user");
        AccountUtils.saveAccountInfo(app, account);
        taxi.start();
    }

    @After
    public void tearDown() {
        taxi.stop();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment page(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next screen the app started, opened. */
    private <T extends Activity> T next(Class<T> type) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return open(type, started);
    }

    /** The taxi tab's row opens its binding screen. */
    private <T extends Activity> T fromTaxiTab(int row, Class<T> type) {
        MagicActivity magic = open(MagicActivity.class, new Intent(app, MagicActivity.class));
        assertTrue(page(magic) instanceof TaxiFragment);
        magic.findViewById(row).performClick();
        return next(type);
    }

    private void until(java.util.concurrent.Callable<Boolean> condition) {
        assertTrue(MainLooperWaits.until(condition));
    }

    /** On the bind page: a phone, "get code", the SMS the service sent fills the code in. */
    private void requestAndReceiveCode(Activity host) {
        ((EditText) host.findViewById(R.id.phone_edit)).setText(PHONE);
        host.findViewById(R.id.send_code).performClick();
        until(() -> text(host, R.id.tips).equals(app.getString(R.string.verify_code_has_send)));
        app.sendBroadcast(Sms.received("10690000", "Your code is " + taxi.codeFor(PHONE) + "."));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(taxi.codeFor(PHONE), text(host, R.id.code_edit));
    }

    @Test
    public void theKeyPicksTheFirstTabAndATapSwapsThePage() {
        MagicActivity magic = open(MagicActivity.class,
                new Intent(app, MagicActivity.class).putExtra("key", "key_coffee"));
        int purple = app.getColor(R.color.magic_text_purple);

        assertTrue(page(magic) instanceof CoffeeFragment);
        assertTrue(magic.findViewById(R.id.coffee).isSelected());
        assertEquals(purple, ((TextView) magic.findViewById(R.id.coffee)).getCurrentTextColor());

        magic.findViewById(R.id.taxi).performClick();
        assertTrue(page(magic) instanceof TaxiFragment);
        assertTrue(magic.findViewById(R.id.taxi).isSelected());
        assertEquals(app.getColor(R.color.magic_text_gray), ((TextView) magic.findViewById(R.id.coffee)).getCurrentTextColor());
    }

    @Test
    public void aDidiAccountBindsWithTheSmsCodeAndThenShowsAsBound() {
        MagicDidiBindActivity didi = fromTaxiTab(R.id.didi_row, MagicDidiBindActivity.class);
        assertTrue(page(didi) instanceof BindFragment);

        requestAndReceiveCode(didi);
        didi.findViewById(R.id.bind).performClick();

        until(() -> page(didi) instanceof BindSuccessFragment);
        assertEquals(PHONE, AppPrefs.getPhone());
        assertTrue(taxi.requests().get(0).startsWith("/taxi/authorization?phone=" + PHONE + "&source=didi&origin=WATCH&token=token-of"));
        MagicDidiBindActivity again = fromTaxiTab(R.id.didi_row, MagicDidiBindActivity.class);
        assertTrue(page(again) instanceof NoBindFragment);
        assertEquals(PHONE, text(again, R.id.bound_phone));
    }

    @Test
    public void aWrongCodeShowsTheServicesMessageAndBindsNothing() {
        MagicDidiBindActivity didi = open(MagicDidiBindActivity.class, new Intent(app, MagicDidiBindActivity.class));
        requestAndReceiveCode(didi);
        String wrong = taxi.codeFor(PHONE).equals("000000") ? "111111" : "000000";
        ((EditText) didi.findViewById(R.id.code_edit)).setText(wrong);
        didi.findViewById(R.id.bind).performClick();

        until(() -> text(didi, R.id.tips).equals(TaxiServiceStandIn.BAD_SMS_CODE));
        assertTrue(page(didi) instanceof BindFragment);
        assertEquals("", AppPrefs.getPhone());
    }

    @Test
    public void reVerifyingPassesTheImageCodeThenTheSmsCodeAndCloses() {
        AppPrefs.setPhone(PHONE);
        taxi.askImageCode(true);
        MagicDidiBindActivity didi = open(MagicDidiBindActivity.class, new Intent(app, MagicDidiBindActivity.class));
        didi.findViewById(R.id.rebind).performClick();
        MagicDidiRebindActivity rebind = next(MagicDidiRebindActivity.class);

        View imageRow = rebind.findViewById(R.id.image_root);
        until(() -> imageRow.getVisibility() == View.VISIBLE
                && ((ImageView) rebind.findViewById(R.id.image_code)).getDrawable() != null);
        ((EditText) rebind.findViewById(R.id.image_edit)).setText(taxi.imageCode());
        rebind.findViewById(R.id.image_send).performClick();
        until(() -> imageRow.getVisibility() == View.GONE);

        assertNotNull(taxi.codeFor(PHONE));
        app.sendBroadcast(Sms.received("10690000", "Your code is " + taxi.codeFor(PHONE) + "."));
        shadowOf(Looper.getMainLooper()).idle();
        rebind.findViewById(R.id.send).performClick();
        until(rebind::isFinishing);
        assertEquals(app.getString(R.string.magic_taxi_rebind_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUberAccountBoundShowsTheUnbindPage() {
        MagicUberBindActivity uber = fromTaxiTab(R.id.uber_row, MagicUberBindActivity.class);
        assertTrue(page(uber) instanceof BindFragment);

        requestAndReceiveCode(uber);
        uber.findViewById(R.id.bind).performClick();

        until(() -> page(uber) instanceof UnbindFragment);
        assertTrue(AppPrefs.isUnbound());
        assertTrue(taxi.requests().get(1).startsWith("/taxi/uber/verify?"));
    }
}
