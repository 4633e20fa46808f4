package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsCodeReceiverTest {

    /**
     * A GSM SMS-DELIVER PDU from a national number, text in UCS-2.
     */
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
    public void smsReachesTheListenerWithBodyAndSender() {
        Context context = RuntimeEnvironment.getApplication();
        String[] got = new String[2];
        SmsCodeReceiver receiver = new SmsCodeReceiver();
        receiver.setListener((body, sender) -> {
            got[0] = body;
            got[1] = sender;
        });
        context.registerReceiver(receiver, SmsCodeReceiver.getIntentFilter());

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{deliverPdu("10690000", "Your code is 482913.")});
        sms.putExtra("format", "3gpp");
        context.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Your code is 482913.", got[0]);
        assertEquals("10690000", got[1]);
        assertEquals("482913", AccountUtils.extractCaptcha(got[0]));
    }
}
