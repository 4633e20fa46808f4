package com.torsazo.companion.payment;

import static com.torsazo.companion.payment.BindAlipayActivityTest.awaitDialog;
import static com.torsazo.companion.payment.BindAlipayActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.torsazo.companion.R;
import com.torsazo.companion.view.ToggleButton;

import companion.misc.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServiceStandIn;
import testing.MainLooperWaits;

@RunWith(RobolectricTestRunner.class)
public class BindPaymentMethodActivityTest {

    private AccountServiceStandIn service;
    private BindPaymentMethodActivity screen;

    @After
    public void tearDown() {
        service.stop();
    }

    /** Started with its intent, once the status check has answered. */
    private ToggleButton open(AccountServiceStandIn standIn) throws Exception {
        service = standIn;
        service.start();
        screen = Robolectric.buildActivity(BindPaymentMethodActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BindPaymentMethodActivity.class)).setup().get();
        final View content = screen.findViewById(R.id.content_view);
        assertTrue(MainLooperWaits.until(() -> service.lastRequest() != null
                && content.getVisibility() == View.VISIBLE && !screen.findViewById(R.id.layout_error).isShown()));
        return (ToggleButton) screen.findViewById(R.id.switch_alipay);
    }

    private static int shown(ToggleButton toggle) {
        return shadowOf(toggle.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theSwitchIsOffAfterTheCheckAndWithoutAlipayFallsBackOff() throws Exception {
        AppPrefs.setAlipayNoPwdOpen(true);
        ToggleButton toggle = open(new AccountServiceStandIn());
        assertTrue(MainLooperWaits.until(() -> shown(toggle) == R.drawable.toggle_off));
        assertFalse(AppPrefs.isAlipayNoPwdOpen());

        toggle.performClick();

        assertEquals(R.drawable.toggle_off, shown(toggle));
        awaitDialog(R.string.alipay_install_title);
    }

    @Test
    public void whenOpenSwitchingOffAsksAndCancelTurnsItBackOn() throws Exception {
        ToggleButton toggle = open(new AccountServiceStandIn() {
            @Override
            protected boolean paymentOpen() {
                return true;
            }
        });
        assertTrue(MainLooperWaits.until(() -> shown(toggle) == R.drawable.toggle_on));

        toggle.performClick();
        assertEquals(R.drawable.toggle_off, shown(toggle));
        click(awaitDialog(R.string.unbind_alipay_no_pwd_title), R.id.confirm_cancel);

        assertEquals(R.drawable.toggle_on, shown(toggle));
        assertTrue(AppPrefs.isAlipayNoPwdOpen());
    }

    @Test
    public void whenOpenConfirmingUnbindsAndTheSwitchStaysOff() throws Exception {
        ToggleButton toggle = open(new AccountServiceStandIn() {
            @Override
            protected boolean paymentOpen() {
                return true;
            }
        });
        assertTrue(MainLooperWaits.until(() -> shown(toggle) == R.drawable.toggle_on));

        toggle.performClick();
        click(awaitDialog(R.string.unbind_alipay_no_pwd_title), R.id.confirm_submit);
        awaitDialog(R.string.unbind_alipay_no_pwd_success_title);

        assertEquals("/payment/unbind", service.lastRequest().uri);
        assertEquals(R.drawable.toggle_off, shown(toggle));
        assertFalse(AppPrefs.isAlipayNoPwdOpen());
    }
}
