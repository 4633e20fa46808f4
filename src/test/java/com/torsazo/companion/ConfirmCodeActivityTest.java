package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import companion.misc.TaxiMessageReceiver;

/**
 * The watch asks for the taxi service's SMS code: its "/taxi" message goes through
 * MessageDispatcher to TaxiMessageReceiver, which opens ConfirmCodeActivity. (A found or confirmed
 * code is sent to the watch and then posted through CompanionApplication's request queue; those
 * tests land once [APP] does.)
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmCodeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MessageDispatcher.removeReceiver("/taxi");
    }

    private ConfirmCodeActivity openFromWatch() {
        // As CompanionApplication.registerWearMessageReceiver registers it.
        MessageDispatcher.registerReceiver("/taxi", new TaxiMessageReceiver());
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node-1", "/taxi/request_code",
                new byte[0]), app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(ConfirmCodeActivity.class, started).setup().get();
    }

    /** A GSM SMS-DELIVER PDU from a national number, text in UCS-2. */
    private static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(sender.length());
        pdu.write(0x81);
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00});
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(ud.length);
        pdu.writeBytes(ud);
        return pdu.toByteArray();
    }

    @Test
    public void theWatchsRequestOpensTheScreenWhoseConfirmNeedsExactlyFourCharacters() {
        ConfirmCodeActivity screen = openFromWatch();
        EditText code = screen.findViewById(R.id.edit_code);

        assertFalse(screen.findViewById(R.id.confirm_code_btn).isEnabled());
        code.setText("123");
        assertFalse(screen.findViewById(R.id.confirm_code_btn).isEnabled());
        code.setText("1234");
        assertTrue(screen.findViewById(R.id.confirm_code_btn).isEnabled());
        code.setText("12345");
        assertFalse(screen.findViewById(R.id.confirm_code_btn).isEnabled());
    }

    @Test
    public void anSmsWithoutTheCodeChangesNothing() {
        ConfirmCodeActivity screen = openFromWatch();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{deliverPdu("10690000", "Your parcel (1234) has arrived")});
        sms.putExtra("format", "3gpp");
        assertTrue(shadowOf(app).hasReceiverForIntent(sms));
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", ((EditText) screen.findViewById(R.id.edit_code)).getText().toString());
        assertFalse(screen.isFinishing());
    }
}
