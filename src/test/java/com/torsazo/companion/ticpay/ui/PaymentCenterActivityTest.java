package com.torsazo.companion.ticpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.DataLayerListenerService;
import com.unionpay.tsmservice.UPTsmAddon;
import com.unionpay.tsmservice.data.AppStatus;
import com.unionpay.tsmservice.data.UniteAppDetail;
import com.unionpay.tsmservice.data.UpdateInfo;
import com.unionpay.tsmservice.result.GetUniteAppListResult;
import com.unionpay.tsmservice.result.InitResult;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import companion.misc.CardStore;
import companion.misc.MessageProto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The payment center with the watch connected (FakeWatch) answering the device-parameter request
 * and sending its card events (delivered to the app's listener service as the node service starts
 * it), and the UnionPay TSM stand-in (replaced by test code where the TSM must answer otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentCenterActivityTest {
    private static final String WATCH = "00:11:22:AA:BB:EE";
    private static final String PARAMS = "dev-0-0123456789-end~@tsm-7~@%s~@false";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-5", "Test Watch");
    private ServiceController<WearableService> service;
    private ServiceController<DataLayerListenerService> listener;
    private ActivityController<PaymentCenterActivity> controller;
    private int paramRequests;

    @Before
    public void setUp() throws Exception {
        useTsm(null);
        service = WatchLink.connect(app, watch, WATCH);
        listener = Robolectric.buildService(DataLayerListenerService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        useTsm(null);
        listener.destroy();
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    /** Test code only: the TSM answers as tsm does (null: the stand-in as it is). */
    private static void useTsm(UPTsmAddon tsm) throws Exception {
        Field instance = UPTsmAddon.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, tsm);
    }

    /** Test code only: a TSM that lists the cards in apps, which the test changes as the watch's cards change. */
    private static class TsmCards extends UPTsmAddon {
        final List<UniteAppDetail> apps = new CopyOnWriteArrayList<>();

        @Override
        public GetUniteAppListResult getUniteAppList() {
            return new GetUniteAppListResult(apps.toArray(new UniteAppDetail[0]));
        }
    }

    private static UniteAppDetail card(final int n, final String cardStatus) {
        return new UniteAppDetail() {
            {
                appId = aid(n);
                appName = "Bank " + n;
                mPanId = "mpan-" + n;
                mPan = "6222********123" + n;
                cardType = "01";
                status = new AppStatus() {
                    {
                        status = cardStatus;
                    }
                };
            }
        };
    }

    private static String aid(int n) {
        return "A00000033301010" + n;
    }

    private static TsmCards tsmWithCards(int count) {
        TsmCards tsm = new TsmCards();
        for (int i = 0; i < count; i++) {
            tsm.apps.add(card(i, "01"));
        }
        return tsm;
    }

    private void installUnionPay() {
        PackageInfo unionPay = new PackageInfo();
        unionPay.packageName = "com.unionpay.tsmbleuniteservice";
        unionPay.applicationInfo = new ApplicationInfo();
        unionPay.applicationInfo.packageName = unionPay.packageName;
        shadowOf(app.getPackageManager()).installPackage(unionPay);
    }

    /** Started with the intent StartEntry's payment action sends. */
    private PaymentCenterActivity open() {
        controller = Robolectric.buildActivity(PaymentCenterActivity.class,
                new Intent(app, PaymentCenterActivity.class)).setup();
        return controller.get();
    }

    /** The watch gets the next parameter request and answers it on /ticpay. */
    private void watchAnswers(String params) throws InterruptedException {
        final int request = ++paramRequests;
        assertTrue(MainLooperWaits.until(() -> sent("/ticpay/device_params").size() >= request));
        watchSends("device_params", params);
    }

    /** The watch sends on /ticpay/event; the node service's delivery goes to the app's listener service. */
    private void watchSends(String event, String body) throws InterruptedException {
        watch.injectMessage("/ticpay/" + event, body.getBytes(StandardCharsets.UTF_8));
        for (long deadline = System.currentTimeMillis() + 5000; System.currentTimeMillis() < deadline; ) {
            Intent delivery = shadowOf(app).getNextStartedService();
            if (delivery == null) {
                Thread.sleep(20);
            } else if ("com.torsazo.android.wearable.MESSAGE_RECEIVED".equals(delivery.getAction())) {
                listener.get().onStartCommand(delivery, 0, 1);
                return;
            }
        }
        throw new AssertionError("no delivery of /ticpay/" + event);
    }

    /** The payloads of what the app sent the watch on path, in order. */
    private List<String> sent(String path) {
        List<String> payloads = new ArrayList<>();
        for (MessageProto.MessageData message : watch.getMessages()) {
            if (path.equals(message.getPath())) {
                payloads.add(new String(message.getPayload(), StandardCharsets.UTF_8));
            }
        }
        return payloads;
    }

    /** The card rows' names with their status texts, in list order. */
    private static List<String> rows(PaymentCenterActivity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = (TextView) list.getChildAt(i).findViewById(R.id.number);
            if (number != null) {
                rows.add(number.getText() + ": "
                        + ((TextView) list.getChildAt(i).findViewById(R.id.status)).getText());
            }
        }
        return rows;
    }

    private void awaitShown(final PaymentCenterActivity screen, final int id) {
        assertTrue(MainLooperWaits.until(() -> screen.findViewById(id).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.layout_loading).getVisibility() == View.GONE));
    }

    private static String title(PaymentCenterActivity screen) {
        return ((TextView) screen.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void withoutTheUnionPayAppItOffersTheDownload() {
        PaymentCenterActivity screen = open();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_warning).getVisibility());
        assertEquals(screen.getString(R.string.ticpay_union_app_not_install), title(screen));
        screen.findViewById(R.id.action).performClick();
        assertEquals("http://mpay.unionpay.com/getclient?platform=android&type=BLEWEAR",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void theStandInsEmptyCardListLeavesTheAddRow() throws Exception {
        installUnionPay();
        PaymentCenterActivity screen = open();
        watchAnswers(String.format(PARAMS, "true"));

        awaitShown(screen, R.id.layout_add);
        assertEquals(View.GONE, screen.findViewById(R.id.layout_content).getVisibility());
    }

    @Test
    public void aMalformedParameterAnswerSaysTheDeviceInfoIsMissing() throws Exception {
        installUnionPay();
        PaymentCenterActivity screen = open();
        watchAnswers("dev-0-0123456789-end~@tsm-7");

        awaitShown(screen, R.id.layout_warning);
        assertEquals(screen.getString(R.string.ticpay_device_info_not_exists), title(screen));
    }

    @Test
    public void anUpdatingUnionPayAppBlocksTheList() throws Exception {
        useTsm(new UPTsmAddon() {
            @Override
            public InitResult init(String deviceId, String tsmId) {
                return new InitResult(new UpdateInfo("02", "https://example.invalid/up", "update"));
            }
        });
        installUnionPay();
        PaymentCenterActivity screen = open();
        watchAnswers(String.format(PARAMS, "true"));

        awaitShown(screen, R.id.layout_warning);
        assertEquals(screen.getString(R.string.ticpay_union_app_updating), title(screen));
    }

    @Test
    public void oneCardIsListedAsDefaultAndItsAidGoesToTheWatch() throws Exception {
        useTsm(tsmWithCards(1));
        installUnionPay();
        PaymentCenterActivity screen = open();
        watchAnswers(String.format(PARAMS, "true"));

        awaitShown(screen, R.id.layout_content);
        MessageProto.MessageData bank = watch.awaitMessage("/ticpay/bank", 5000);
        assertEquals("A000000333010100", new String(bank.getPayload(), StandardCharsets.UTF_8));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Bank 0 (1230)", ((TextView) row.findViewById(R.id.number)).getText().toString());
        assertEquals(screen.getString(R.string.ticpay_default_card),
                ((TextView) row.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void withTheKeyguardOffTheCardsWaitForAWatchLock() throws Exception {
        useTsm(tsmWithCards(1));
        installUnionPay();
        PaymentCenterActivity screen = open();
        watchAnswers(String.format(PARAMS, "false"));

        awaitShown(screen, R.id.layout_warning);
        assertEquals(screen.getString(R.string.ticpay_set_watch_keyguard_title), title(screen));
        screen.findViewById(R.id.action).performClick();
        assertNotNull(watch.awaitMessage("/ticpay/open_keyguard_setting", 5000));
    }

    @Test
    public void theAddRowWithEightCardsShowsTheLimit() throws Exception {
        useTsm(tsmWithCards(8));
        installUnionPay();
        PaymentCenterActivity screen = open();
        watchAnswers(String.format(PARAMS, "true"));
        awaitShown(screen, R.id.layout_content);

        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter();
        int last = adapter.getItemCount() - 1;
        assertEquals(10, adapter.getItemCount());
        RecyclerView.ViewHolder addRow = adapter.createViewHolder(new FrameLayout(screen), adapter.getItemViewType(last));
        adapter.bindViewHolder(addRow, last);
        addRow.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.ticpay_card_count_exceed_limit, 8),
                ((TextView) notice.findViewById(R.id.confirm_message)).getText().toString());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theWatchsKeyguardActivationAddAndDeleteOfTheDefaultCardReachTheList() throws Exception {
        TsmCards tsm = new TsmCards();
        tsm.apps.add(card(0, "01"));
        tsm.apps.add(card(1, "02"));
        useTsm(tsm);
        installUnionPay();
        final PaymentCenterActivity screen = open();
        watchAnswers(String.format(PARAMS, "false"));
        awaitShown(screen, R.id.layout_warning);
        assertTrue(MainLooperWaits.until(() -> sent("/ticpay/bank").equals(Collections.singletonList(aid(0)))));

        // The watch's lock is set: the app asks for its parameters again and lists the cards.
        watchSends("keyguard_changed", "{}");
        watchAnswers(String.format(PARAMS, "true"));
        awaitShown(screen, R.id.layout_content);
        final String ready = screen.getString(R.string.ticpay_card_status_ready);
        final String isDefault = screen.getString(R.string.ticpay_default_card);
        assertTrue(MainLooperWaits.until(() -> rows(screen).equals(Arrays.asList("Bank 0 (1230): " + isDefault,
                "Bank 1 (1231): " + screen.getString(R.string.ticpay_card_status_inactive)))));

        tsm.apps.set(1, card(1, "01"));
        watchSends("activate_bank_card", "{\"appAid\": \"" + aid(1) + "\"}");
        assertTrue(MainLooperWaits.until(() -> rows(screen).equals(Arrays.asList("Bank 0 (1230): " + isDefault,
                "Bank 1 (1231): " + ready))));

        tsm.apps.remove(0);
        watchSends("delete_bank_card", "{\"appAid\": \"" + aid(0) + "\"}");
        assertTrue(MainLooperWaits.until(() -> sent("/ticpay/bank").size() == 2));
        assertEquals(Arrays.asList(aid(0), aid(1)), sent("/ticpay/bank"));
        assertTrue(MainLooperWaits.until(() -> rows(screen).equals(Collections.singletonList(
                "Bank 1 (1231): " + isDefault))));

        tsm.apps.add(card(2, "01"));
        watchSends("add_bank_card", "{\"appAid\": \"" + aid(2) + "\", \"status\": \"01\"}");
        assertTrue(MainLooperWaits.until(() -> rows(screen).equals(Arrays.asList("Bank 1 (1231): " + isDefault,
                "Bank 2 (1232): " + ready))));
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertEquals(screen.getString(R.string.ticpay_set_as_default_bank_card),
                ((TextView) question.findViewById(R.id.confirm_message)).getText().toString());
    }

    @Test
    public void theWatchsDeleteOfAnotherCardKeepsTheDefault() throws Exception {
        TsmCards tsm = tsmWithCards(2);
        useTsm(tsm);
        installUnionPay();
        final PaymentCenterActivity screen = open();
        watchAnswers(String.format(PARAMS, "true"));
        awaitShown(screen, R.id.layout_content);
        assertTrue(MainLooperWaits.until(() -> sent("/ticpay/bank").equals(Collections.singletonList(aid(0)))));

        tsm.apps.remove(1);
        watchSends("delete_bank_card", "{\"appAid\": \"" + aid(1) + "\"}");
        final String isDefault = screen.getString(R.string.ticpay_default_card);
        assertTrue(MainLooperWaits.until(() -> rows(screen).equals(Collections.singletonList(
                "Bank 0 (1230): " + isDefault))));
        assertEquals(Collections.singletonList(aid(0)), sent("/ticpay/bank"));
        assertEquals(aid(0), CardStore.loadCards().get(0).appId);
        assertEquals(1, CardStore.loadCards().size());
    }
}
