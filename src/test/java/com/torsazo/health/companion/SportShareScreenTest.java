package com.torsazo.health.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.torsazo.companion.R;
import com.torsazo.companion.health.sport.data.pojo.SportDataType;
import com.torsazo.companion.health.sport.data.pojo.SportType;
import com.torsazo.companion.health.sport.platform.db.SportDatabase;
import com.torsazo.wear.companion.setup.settings.UnitsReceiver;
import com.torsazo.wear.util.UnitsUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import companion.misc.AppContext;
import companion.misc.CompanionImperialGetter;
import companion.misc.CompanionTracker;
import companion.misc.DefaultShareHandler;
import companion.misc.HealthDataManager;
import companion.misc.OldTracker;
import companion.misc.Prefs;
import companion.misc.ShareChooser;
import companion.misc.ShareHandler;
import companion.misc.ShareImageUtil;
import companion.misc.SportFormatter;
import companion.misc.TrackerConfigFactory;
import mms.DbSportPoint;
import mms.DbSportSession;
import testing.MainLooperWaits;

/**
 * The sport share screen started as the sport detail screen starts it (extras sportId and type),
 * over a session the test stores in the sport store.
 */
@RunWith(RobolectricTestRunner.class)
public class SportShareScreenTest {
    private static final long START = 1_780_000_000_000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // What CompanionApplication.onCreate does for this part: the sport host and the store.
        AppContext.init(app);
        FlowManager.init(app);
        HealthDataManager.init(app);
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
        // The units the watch sent: metric.
        UnitsUtility.setImperialGetter(new CompanionImperialGetter());
        Prefs.put(app, UnitsReceiver.PREFS_FILE, UnitsReceiver.KEY_UNITS, UnitsReceiver.UNITS_METRIC);
    }

    @After
    public void tearDown() {
        ShareChooser.setShareProvider(new DefaultShareHandler());
        HealthDataManager.release();
        UnitsUtility.setImperialGetter(null);
    }

    @Test
    public void showsTheSessionsDurationDistanceAndPace() {
        store("run-1", SportType.OutdoorRunning, 3);
        Activity activity = open("run-1", SportType.OutdoorRunning);

        waitForText(activity, R.id.show_during, "30:00");
        assertEquals("5.00", text(activity, R.id.show_distance));
        // 1800 s over 5000 m: 6 minutes a kilometre
        assertEquals("6'00\"", text(activity, R.id.show_third_data));
        assertEquals("30 min Outdoor run", text(activity, R.id.type_title));
        // three route points make a track: the map shows it
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_container).getVisibility());
    }

    @Test
    public void saveWritesAJpegIntoPicturesAndToastsItsPath() {
        store("gym-1", SportType.IndoorRunning, 0);
        Activity activity = open("gym-1", SportType.IndoorRunning);
        waitForText(activity, R.id.show_during, "30:00");

        activity.findViewById(R.id.save).performClick();
        final File folder = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES + "/TorsazoSport");
        assertTrue(MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }));
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
        assertEquals("Saved to " + saved[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("file://" + saved[0].getAbsolutePath()), scan.getData());
    }

    @Test
    public void shareWritesTheShareImageAndReachesTheShareHandler() {
        final AtomicInteger shares = new AtomicInteger();
        ShareChooser.setShareProvider(new ShareHandler() {
            @Override
            public void initShare(android.content.Context context) {
                shares.incrementAndGet();
            }

            @Override
            public void share(android.content.Context context, String url, String title, String appKey,
                    int target) {
            }
        });
        store("gym-2", SportType.IndoorRunning, 0);
        Activity activity = open("gym-2", SportType.IndoorRunning);
        waitForText(activity, R.id.show_during, "30:00");

        activity.findViewById(R.id.share).performClick();
        assertTrue(MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shares.get() == 1;
            }
        }));
        assertNotNull(BitmapFactory.decodeFile(ShareImageUtil.getShareImageFile(app).getPath()));
    }

    @Test
    public void cameraPictureBecomesTheBackground() {
        store("walk-1", SportType.OutdoorWalk, 0);
        Activity activity = open("walk-1", SportType.OutdoorWalk);
        waitForText(activity, R.id.show_third_data, "4000");

        pickReplaceItem(activity, 0);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", photo));

        assertSame(photo, background(activity));
    }

    @Test
    public void galleryPictureIsCroppedThenBecomesTheBackground() throws Exception {
        store("walk-2", SportType.OutdoorWalk, 0);
        Activity activity = open("walk-2", SportType.OutdoorWalk);
        waitForText(activity, R.id.show_third_data, "4000");

        pickReplaceItem(activity, 1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(100, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, crop.requestCode);
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        assertEquals(30, background(activity).getWidth());
    }

    @Test
    public void withoutSportIdTheScreenToastsAndFinishes() {
        Intent intent = new Intent(app, HealthSportSharesActivity.class)
                .putExtra("type", SportType.OutdoorRunning);
        Activity activity = Robolectric.buildActivity(HealthSportSharesActivity.class, intent).setup().get();

        assertEquals("This sport record cannot be found", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSessionThatIsNotStoredFinishesTheScreen() {
        final Activity activity = open("missing", SportType.OutdoorRunning);
        assertTrue(MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }));
    }

    @Test
    public void formatterGivesMetricAndImperialValues() {
        assertEquals("5.00", SportFormatter.formatValue(SportDataType.Distance, 5000, false));
        assertEquals("3.11", SportFormatter.formatValue(SportDataType.Distance, 5000, true));
        assertEquals("9'39\"", SportFormatter.formatValue(SportDataType.Pace, 0.36f, true));
        assertEquals("18.0", SportFormatter.formatValue(SportDataType.Speed, 5, false));
        assertEquals("11.2", SportFormatter.formatValue(SportDataType.Speed, 5, true));
        assertEquals("mph", SportFormatter.formatUnit(app.getResources(), true, SportDataType.Speed));
        assertEquals("1:01:05", SportFormatter.formatDuration(3_665_000L));
    }

    /**
     * 30 minutes, 5000 m, 4000 steps, with the given number of route points.
     */
    private void store(String sportId, SportType type, int points) {
        DbSportSession s = new DbSportSession();
        s.sportId = sportId;
        s.sportType = type;
        s.targetType = SportDataType.Distance;
        s.targetValue = 5000;
        s.startTime = START;
        s.endTime = START + 1_800_000L;
        s.duration = 1_800_000L;
        s.distance = 5000;
        s.steps = 4000;
        SportDatabase.getInstance(app).getSession().getDbSportSessionDao().insert(s);
        for (int i = 0; i < points; i++) {
            DbSportPoint p = new DbSportPoint();
            p.sportId = sportId;
            p.timestamp = START + i * 600_000L;
            p.distance = 2500 * i;
            p.speed = 2.8;
            p.latitude = 39.9 + i * 0.01;
            p.longitude = 116.4 + i * 0.01;
            SportDatabase.getInstance(app).getSession().getDbSportPointDao().insert(p);
        }
    }

    private Activity open(String sportId, SportType type) {
        Intent intent = new Intent(app, HealthSportSharesActivity.class)
                .putExtra("sportId", sportId).putExtra("type", type);
        return Robolectric.buildActivity(HealthSportSharesActivity.class, intent).setup().get();
    }

    private void pickReplaceItem(Activity activity, int position) {
        activity.findViewById(R.id.replace_pict).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_items);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static Bitmap background(Activity activity) {
        ImageView background = (ImageView) activity.findViewById(R.id.background);
        return ((BitmapDrawable) background.getDrawable()).getBitmap();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForText(final Activity activity, final int id, final String expected) {
        MainLooperWaits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(activity, id));
            }
        });
        assertEquals(expected, text(activity, id));
    }
}
