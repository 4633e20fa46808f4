package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.lpa.UnicomActivity;
import com.torsazo.companion.magic.MagicActivity;
import com.torsazo.companion.watchface.NewWatchFaceActivity;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.wear.util.UnitsUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The watch's requests on the paths CompanionApplication.registerWearMessageReceiver maps to
 * these receivers, handed to MessageDispatcher as DataLayerListenerService hands them; the
 * receivers are the ones the application's start registered.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchRequestReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver bankCardList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        // The bank-card list's filter (BankCardFragment).
        IntentFilter filter = new IntentFilter("action.ADD_BANK_CARD");
        filter.addAction("action.DELETE_BANK_CARD");
        filter.addAction("action.KEYGUARD_CHANGED");
        filter.addAction("action.ACTIVATE_BANK_CARD");
        LocalBroadcastManager.getInstance(app).registerReceiver(bankCardList, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(bankCardList);
        UnitsUtility.setImperialGetter(null);
        Locale.setDefault(locale);
    }

    private void fromWatch(String path, String body) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node-1", path,
                body.getBytes(StandardCharsets.UTF_8)), app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent startedInNewTask(Class<?> screen) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    @Test
    public void aMagicServiceOpensMagicActivityOnItsTab() {
        fromWatch("/magic/coffee", "");
        assertEquals("key_coffee", startedInNewTask(MagicActivity.class).getStringExtra("key"));
    }

    @Test
    public void anUnknownMagicServiceOpensMagicActivityOnItsDefaultTab() {
        fromWatch("/magic/flowers", "");
        assertFalse(startedInNewTask(MagicActivity.class).hasExtra("key"));
    }

    @Test
    public void theWatchsImperialUnitsMakeTheAppImperial() {
        // As CompanionApplication.onCreate installs it; the locale alone says metric.
        UnitsUtility.setImperialGetter(new CompanionImperialGetter());
        Locale.setDefault(Locale.GERMANY);
        assertFalse(UnitsUtility.isImperial(app));

        fromWatch("/setup/msg_units", "1");
        assertTrue(UnitsUtility.isImperial(app));
    }

    @Test
    public void unitsTextThatIsNoSettingKeepsTheStoredOne() {
        UnitsUtility.setImperialGetter(new CompanionImperialGetter());
        Locale.setDefault(Locale.US);
        fromWatch("/setup/msg_units", "0");
        fromWatch("/setup/msg_units", "imperial");
        assertFalse(UnitsUtility.isImperial(app));
    }

    @Test
    public void theWatchsDateFormatIsStoredInTheSettings() {
        fromWatch("/setup/msg_date_format", "dd/MM/yyyy");
        assertEquals("dd/MM/yyyy", Prefs.get(app, "settings", "date_format", null));
    }

    @Test
    public void aDeletedCardReachesTheBankCardListWithItsAid() {
        fromWatch("/ticpay/delete_bank_card", "{\"appAid\":\"A000000333010101\"}");
        assertEquals(1, broadcasts.size());
        assertEquals("action.DELETE_BANK_CARD", broadcasts.get(0).getAction());
        assertEquals("A000000333010101", broadcasts.get(0).getStringExtra("appAid"));
    }

    @Test
    public void aCardEventWhoseBodyIsNotJsonSendsNoBroadcast() {
        fromWatch("/ticpay/add_bank_card", "appAid=A000000333010101");
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void theWatchOpensTheWatchFaceCenter() {
        fromWatch("/tic_watchface_market", "");
        startedInNewTask(NewWatchFaceActivity.class);
    }

    @Test
    public void theWatchOpensTheAppStoreAsTheHomeTileDoes() {
        fromWatch("/tic_app_store", "");
        Intent store = startedInNewTask(BrowserActivity.class);
        assertEquals("https://apps.vendor.example/", store.getStringExtra("url"));
        assertEquals(app.getString(R.string.browser_appstore_title), store.getStringExtra("key_title"));
    }

    @Test
    public void theWatchOpensTheThreeGCenter() {
        fromWatch("/tic_lpa_app", "");
        startedInNewTask(UnicomActivity.class);
    }
}
