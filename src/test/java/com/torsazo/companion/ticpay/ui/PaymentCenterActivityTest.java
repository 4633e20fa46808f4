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
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;
import com.unionpay.tsmservice.UPTsmAddon;
import com.unionpay.tsmservice.data.AppStatus;
import com.unionpay.tsmservice.data.UniteAppDetail;
import com.unionpay.tsmservice.data.UpdateInfo;
import com.unionpay.tsmservice.result.GetUniteAppListResult;
import com.unionpay.tsmservice.result.InitResult;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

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
 * The payment center with the watch connected (FakeWatch) answering the device-parameter request,
 * and the UnionPay TSM stand-in (replaced by test code where the TSM must answer otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentCenterActivityTest {
    private static final String WATCH = "00:11:22:AA:BB:EE";
    private static final String PARAMS = "dev-0-0123456789-end~@tsm-7~@%s~@false";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-5", "Test Watch");
    private ServiceController<WearableService> service;
    private ActivityController<PaymentCenterActivity> controller;

    @Before
    public void setUp() throws Exception {
        useTsm(null);
        service = WatchLink.connect(app, watch, WATCH);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        useTsm(null);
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

    private static UPTsmAddon tsmWithCards(final int count) {
        return new UPTsmAddon() {
            @Override
            public GetUniteAppListResult getUniteAppList() {
                UniteAppDetail[] apps = new UniteAppDetail[count];
                for (int i = 0; i < count; i++) {
                    final int n = i;
                    apps[i] = new UniteAppDetail() {
                        {
                            appId = "A00000033301010" + n;
                            appName = "Bank " + n;
                            mPanId = "mpan-" + n;
                            mPan = "6222********123" + n;
                            cardType = "01";
                            status = new AppStatus() {
                                {
                                    status = "01";
                                }
                            };
                        }
                    };
                }
                return new GetUniteAppListResult(apps);
            }
        };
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

    /** The watch gets the parameter request and answers it on /ticpay. */
    private void watchAnswers(String params) {
        assertNotNull(watch.awaitMessage("/ticpay/device_params", 5000));
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, watch.getNodeId(), "/ticpay/device_params",
                params.getBytes(StandardCharsets.UTF_8)), app);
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
    public void theStandInsEmptyCardListLeavesTheAddRow() {
        installUnionPay();
        PaymentCenterActivity screen = open();
        watchAnswers(String.format(PARAMS, "true"));

        awaitShown(screen, R.id.layout_add);
        assertEquals(View.GONE, screen.findViewById(R.id.layout_content).getVisibility());
    }

    @Test
    public void aMalformedParameterAnswerSaysTheDeviceInfoIsMissing() {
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
}
