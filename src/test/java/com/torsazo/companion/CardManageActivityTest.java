package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.quickcard.QuickCardDataItemUtil;
import com.torsazo.wear.quickcard.QuickCardInfo;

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

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.torsazo.companion.account.network.api.AccountInfo;
import companion.misc.AccountUtils;
import companion.misc.AppPrefs;
import companion.misc.DataItem;
import companion.misc.DataItemBuffer;
import companion.misc.DataMap;
import companion.misc.MessageProto;
import companion.misc.SettingsStore;
import standin.DevicesServerStandIn;
import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/**
 * The quick-cards screen, started as MainActivity's glance tile starts it, with the watch
 * (FakeWatch) connected and publishing its cards as data items.
 */
@RunWith(RobolectricTestRunner.class)
public class CardManageActivityTest {
    private static final String WATCH = "00:11:22:AA:CC:04";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-cards", "Test Watch");
    private ServiceController<WearableService> service;
    private ActivityController<CardManageActivity> screen;

    @Before
    public void setUp() throws Exception {
        service = WatchLink.connect(app, watch, WATCH);
        TransmitionClient.getInstance().setIsConnected(true);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        TransmitionClient.getInstance().setIsConnected(false);
        TorsazoClient.destroy();
        service.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    /** The watch publishes a card; returns once the phone holds its items of the watch. */
    private void watchPublishes(String className, String name, int status, int order) {
        DataMap card = new DataMap();
        card.putString(QuickCardDataItemUtil.KEY_PACKAGE, "com.torsazo.glance");
        card.putString(QuickCardDataItemUtil.KEY_CLASS, className);
        card.putString(QuickCardDataItemUtil.KEY_DISPLAY_NAME, name);
        card.putInt(QuickCardDataItemUtil.KEY_STATUS, status);
        card.putInt(QuickCardDataItemUtil.KEY_ORDER, order);
        watch.injectDataItem("wear:" + QuickCardDataItemUtil.PATH_PREFIX + className, card.toBytes(), null);
        assertTrue(MainLooperWaits.until(() -> phoneHolds(watch.getNodeId(), className)));
    }

    /** Whether the phone's data items hold the card item of this class from this node. */
    private static boolean phoneHolds(String nodeId, String className) {
        DataItemBuffer buffer = (DataItemBuffer) SettingsStore.DATA_API.getDataItems(TorsazoClient.getInstance()).await();
        boolean holds = false;
        for (DataItem item : buffer) {
            holds |= nodeId.equals(item.getUri().getAuthority())
                    && (QuickCardDataItemUtil.PATH_PREFIX + className).equals(item.getUri().getPath());
        }
        buffer.release();
        return holds;
    }

    private CardManageActivity open(final int rows) {
        screen = Robolectric.buildActivity(CardManageActivity.class,
                new Intent(app, CardManageActivity.class)).setup();
        final RecyclerView list = list();
        assertTrue(MainLooperWaits.until(() -> list.getAdapter().getItemCount() == rows
                && list.findViewHolderForAdapterPosition(rows - 1) != null));
        return screen.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.get().findViewById(R.id.recycler_view);
    }

    private View row(int position) {
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 2000);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles.toString();
    }

    /** The card the watch last got from the phone's app for this class. */
    private QuickCardInfo cardSent(String className) {
        String path = "wear:" + QuickCardDataItemUtil.PATH_PREFIX + className;
        assertTrue(MainLooperWaits.until(() -> appItem(path) != null));
        DataMap map = DataMap.parse(appItem(path).getData());
        assertEquals(watch.getNodeId(), map.getString(QuickCardDataItemUtil.KEY_PEER_ID));
        return new QuickCardInfo(map.getString(QuickCardDataItemUtil.KEY_PACKAGE), className,
                map.getString(QuickCardDataItemUtil.KEY_DISPLAY_NAME), map.getInt(QuickCardDataItemUtil.KEY_STATUS),
                map.getInt(QuickCardDataItemUtil.KEY_ORDER));
    }

    private MessageProto.DataItemProto appItem(String path) {
        for (MessageProto.DataItemProto item : watch.getDataItems()) {
            if (item.getPath().equals(path) && item.getPackageName().equals(app.getPackageName())) {
                return item;
            }
        }
        return null;
    }

    private String sent(String path) {
        MessageProto.MessageData message = watch.awaitMessage(path, 5000);
        assertNotNull(path, message);
        return new String(message.getPayload(), StandardCharsets.UTF_8);
    }

    /** The drag rules the screen's ItemTouchHelper applies. */
    private ItemTouchHelper.Callback dragRules() throws Exception {
        ItemTouchHelper helper = (ItemTouchHelper) list().getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(helper);
    }

    private RecyclerView.ViewHolder holder(int position) {
        row(position);
        return list().findViewHolderForAdapterPosition(position);
    }

    @Test
    public void theWatchsCardsAreListedShownAndHiddenAndHidingOneWritesItBack() {
        watchPublishes("_Weather", "Weather", 0, 0);
        watchPublishes("_Steps", "Steps", 1, 0);
        // A card item the phone itself wrote belongs to another node: not listed.
        QuickCardDataItemUtil.modifyDataItem(TorsazoClient.getInstance(),
                new QuickCardInfo("com.torsazo.glance", "_Phone", "Phone", 0, 1), "phone");
        assertTrue(MainLooperWaits.until(() -> appItem("wear:" + QuickCardDataItemUtil.PATH_PREFIX + "_Phone") != null));

        open(4);
        assertEquals("[Shown on the watch, Weather, Hidden, Steps]", rowTitles());

        row(1).findViewById(R.id.action).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_submit).performClick();

        assertEquals("[Shown on the watch, Hidden, Steps, Weather]", rowTitles());
        QuickCardInfo hidden = cardSent("_Weather");
        assertEquals(1, hidden.mStatus);
        assertEquals(1, hidden.mOrder);
    }

    @Test
    public void showingAHiddenCardPutsItLastAmongTheShown() {
        watchPublishes("_Weather", "Weather", 0, 4);
        watchPublishes("_Steps", "Steps", 1, 0);
        open(4);

        row(3).findViewById(R.id.action).performClick();

        assertEquals("[Shown on the watch, Weather, Steps, Hidden]", rowTitles());
        QuickCardInfo shown = cardSent("_Steps");
        assertEquals(0, shown.mStatus);
        assertEquals(5, shown.mOrder);
    }

    @Test
    public void aMoveInsideTheDragRangeRewritesTheOrderOfTheMovedCards() throws Exception {
        watchPublishes("_A", "A", 0, 0);
        watchPublishes("_B", "B", 0, 1);
        watchPublishes("_C", "C", 0, 2);
        watchPublishes("_D", "D", 1, 0);
        open(6);
        ItemTouchHelper.Callback rules = dragRules();

        assertTrue(rules.onMove(list(), holder(1), holder(3)));

        assertEquals("[Shown on the watch, C, B, A, Hidden, D]", rowTitles());
        assertEquals(0, cardSent("_C").mOrder);
        assertEquals(1, cardSent("_B").mOrder);
        assertEquals(2, cardSent("_A").mOrder);
        // The hidden card is out of the range: nothing is dropped onto it.
        assertFalse(rules.canDropOver(list(), holder(3), holder(5)));
    }

    @Test
    public void aPinnedCardIsNeitherDraggedNorDroppedOnto() throws Exception {
        watchPublishes("_Pinned", "Pinned", 2, 9);
        watchPublishes("_A", "A", 0, 0);
        watchPublishes("_B", "B", 0, 1);
        open(5);
        assertEquals("[Shown on the watch, Pinned, A, B, Hidden]", rowTitles());
        ItemTouchHelper.Callback rules = dragRules();

        assertEquals(View.GONE, row(1).findViewById(R.id.order).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.action).getVisibility());
        assertEquals(0, rules.getMovementFlags(list(), holder(1)));
        assertFalse(rules.canDropOver(list(), holder(2), holder(1)));
        assertTrue(rules.getMovementFlags(list(), holder(2)) != 0);
        assertTrue(rules.canDropOver(list(), holder(3), holder(2)));
    }

    @Test
    public void withNoCardsTheScreenAsksTheWatchAndShowsTheEmptyMessage() {
        screen = Robolectric.buildActivity(CardManageActivity.class,
                new Intent(app, CardManageActivity.class)).setup();

        assertEquals("", sent("/companion/sync_glance_info"));
        CardManageActivity activity = screen.get();
        assertTrue(MainLooperWaits.until(() -> activity.findViewById(R.id.view_disconnected).getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.card_empty_message),
                ((TextView) activity.findViewById(R.id.text_disconnected_second)).getText().toString());
    }

    @Test
    public void theOneboxCountPickedIsStoredAndSentToTheWatch() {
        watchPublishes("_Onebox", "Answers", 0, 0);
        open(3);
        TextView tips = (TextView) row(1).findViewById(R.id.tips);
        assertEquals("Shows 3 results", tips.getText().toString());

        row(1).findViewById(R.id.setting).performClick();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_number)).setValue(4);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_submit).performClick();

        assertEquals(4, AppPrefs.getOneboxCount(app));
        assertEquals("Shows 4 results", tips.getText().toString());
        assertEquals("4", sent("/companion/send_onebox_show_count"));
    }

    @Test
    public void theMirrorCardSaysBoundOnlyWhenTheDevicesServerAnswers200() throws Exception {
        AccountInfo account = new AccountInfo();
        account.setWwidToken("tok-mirror");
        AccountUtils.saveAccountInfo(app, account);
        DevicesServerStandIn devices = new DevicesServerStandIn().start();
        try {
            watchPublishes("_Mirror", "Mirror", 0, 0);
            open(3);
            assertTrue(MainLooperWaits.until(() -> devices.requests() == 1));
            TextView tips = (TextView) row(1).findViewById(R.id.tips);
            assertEquals(app.getString(R.string.mirror_card_device_status_default), tips.getText().toString());

            devices.bindMirror("tok-mirror");
            screen.stop().start();
            assertTrue(MainLooperWaits.until(() -> app.getString(R.string.mirror_card_device_status_bonded)
                    .equals(((TextView) row(1).findViewById(R.id.tips)).getText().toString())));

            row(1).findViewById(R.id.tips).performClick();
            Intent page = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("url").endsWith("?wwid_token=tok-mirror"));
        } finally {
            devices.stop();
        }
    }
}
