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
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import companion.misc.MessageProto;
import java.util.ArrayList;
import java.util.List;
import standin.FakeWatch;
import standin.TaxiSignInStandIn;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The watch asks for the taxi service's SMS code: its "/taxi" message goes through MessageDispatcher
 * to TaxiMessageReceiver, which the application's start registered, and it opens ConfirmCodeActivity.
 * A found or confirmed code goes to the watch (step 8), then to the taxi service's stand-in, whose
 * answer goes to the watch as step 7 or 9.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmCodeActivityTest {
    private static final String STEPS = "/taxi/create_order";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-41", "Test Watch");
    private final TaxiSignInStandIn service = new TaxiSignInStandIn();
    private ServiceController<WearableService> wearable;

    @Before
    public void setUp() throws Exception {
        wearable = WatchLink.connect(app, watch, "00:11:22:AA:BB:41");
    }

    @After
    public void tearDown() {
        service.stop();
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    private ConfirmCodeActivity openFromWatch() {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node-41", "/taxi/request_code",
                new byte[0]), app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(ConfirmCodeActivity.class, started).setup().get();
    }

    private void sms(String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{deliverPdu("10690000", text)});
        sms.putExtra("format", "3gpp");
        assertTrue(shadowOf(app).hasReceiverForIntent(sms));
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The steps the watch got, once there are count of them. */
    private List<JSONObject> steps(int count) {
        // The code goes to the service three seconds after step 8.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        List<JSONObject> steps = new ArrayList<>();
        assertTrue(MainLooperWaits.until(() -> {
            steps.clear();
            for (MessageProto.MessageData message : watch.getMessages()) {
                if (STEPS.equals(message.getPath())) {
                    steps.add(JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8)));
                }
            }
            return steps.size() >= count;
        }));
        return steps;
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
    public void theServicesSmsCodeGoesToTheWatchAndSignsIn() throws Exception {
        service.start().accept("4821");
        ConfirmCodeActivity screen = openFromWatch();

        sms("\u9a8c\u8bc1\u7801(4821)\u6ef4\u6ef4\u6253\u8f66");

        assertTrue(screen.isFinishing());
        List<JSONObject> steps = steps(2);
        assertEquals(8, steps.get(0).getIntValue("step"));
        assertEquals("4821", steps.get(0).getString("code"));
        assertEquals("{\"step\":7}", steps.get(1).toJSONString());
        assertEquals("4821", service.requests().get(0).getString("code"));
    }

    @Test
    public void anSmsWithoutTheCodeChangesNothing() {
        ConfirmCodeActivity screen = openFromWatch();
        sms("Your parcel (1234) has arrived");

        assertEquals("", ((EditText) screen.findViewById(R.id.edit_code)).getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aRefusedCodeBringsStepNineWithTheServicesMessage() throws Exception {
        service.start().accept("4821");
        ConfirmCodeActivity screen = openFromWatch();
        ((EditText) screen.findViewById(R.id.edit_code)).setText("1111");
        screen.findViewById(R.id.confirm_code_btn).performClick();

        List<JSONObject> steps = steps(2);
        assertEquals(9, steps.get(1).getIntValue("step"));
        assertEquals(TaxiSignInStandIn.REFUSED, steps.get(1).getString("errmsg"));
    }

    @Test
    public void aNetworkFailureBringsStepNineWithTheFixedText() {
        ConfirmCodeActivity screen = openFromWatch();
        ((EditText) screen.findViewById(R.id.edit_code)).setText("1111");
        screen.findViewById(R.id.confirm_code_btn).performClick();

        List<JSONObject> steps = steps(2);
        assertEquals(9, steps.get(1).getIntValue("step"));
        assertEquals("\u7f51\u7edc\u72b6\u51b5\u4e0d\u597d", steps.get(1).getString("errmsg"));
    }
}
