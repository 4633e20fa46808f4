package com.torsazo.android.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.torsazo.wear.stats.IMmsStats;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The traffic statistics service (job 15), bound with its action as an outside client binds it. */
@RunWith(RobolectricTestRunner.class)
public class StatsServiceTest {
    private static final String BIND = "com.torsazo.android.stats.BIND";
    private Application app;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(Environment.getExternalStorageDirectory(), "torsazo/mmsstats");
    }

    private static IMmsStats bind(ServiceController<StatsService> service) {
        return IMmsStats.Stub.asInterface(service.get().onBind(new Intent(BIND)));
    }

    /** Waits until the service's handler thread has run everything queued before. */
    private static void drain(StatsService service) throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            service.handler.post(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    private static void stop(ServiceController<StatsService> service) throws InterruptedException {
        service.destroy();
        service.get().thread.join(5000);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void boundClientCountsPerPackageAndANewInstanceRestoresThem() throws Exception {
        ResolveInfo resolved = app.getPackageManager().resolveService(
                new Intent(BIND).setPackage(app.getPackageName()), 0);
        assertEquals(StatsService.class.getName(), resolved.serviceInfo.name);
        ServiceController<StatsService> service = Robolectric.buildService(StatsService.class).create();
        // Hourly: with the hour taken as passed (-1: also within the same millisecond), each counted
        // event writes the snapshot.
        service.get().persistIntervalMs = -1;
        IMmsStats stats = bind(service);
        stats.noteSend("com.example.maps", 100);
        stats.noteReceive("com.example.maps", 20);
        stats.noteSend("com.example.music", 7);
        stats.noteReceive(null, 5);
        drain(service.get());
        Map<String, Long> totals = Map.of("com.example.maps", 120L, "com.example.music", 7L, app.getPackageName(), 5L);
        assertEquals(totals, stats.getStats());
        assertTrue(read(StatsService.persistFileName).contains("com.example.maps,100,20\n"));
        stop(service);

        ServiceController<StatsService> next = Robolectric.buildService(StatsService.class).create();
        drain(next.get());
        assertEquals(totals, bind(next).getStats());
        assertFalse(new File(dir, StatsService.persistFileName).exists());
        stop(next);
    }

    @Test
    public void restoredCounterAboveIntRangeKeepsItsValue() throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, StatsService.persistFileName).toPath(),
                "Start time: 26-12-16 01:00:00\nEnd time: 26-12-16 02:00:00\ncom.example.video,3000000000,1\n"
                        .getBytes(StandardCharsets.UTF_8));
        ServiceController<StatsService> service = Robolectric.buildService(StatsService.class).create();
        drain(service.get());
        assertEquals(Map.of("com.example.video", 3000000001L), bind(service).getStats());
        stop(service);
    }

    @Test
    public void unpluggedAfterAFullChargeClosesThePeriod() throws Exception {
        ServiceController<StatsService> service = Robolectric.buildService(StatsService.class).create();
        IMmsStats stats = bind(service);
        stats.noteSend("com.example.maps", 42);
        drain(service.get());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        shadowOf(Looper.getMainLooper()).idle();
        drain(service.get());
        assertEquals(1, stats.getStats().size());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        drain(service.get());
        assertTrue(stats.getStats().isEmpty());
        assertTrue(read(StatsService.lastFileName).endsWith("\ncom.example.maps,42,0\n"));
        stop(service);
    }

    @Test
    public void eventsArrivingTogetherAfterTheDayCloseItOnceWithItsTotals() throws Exception {
        ServiceController<StatsService> service = Robolectric.buildService(StatsService.class).create();
        drain(service.get());
        // Daily: with the day taken as passed, both events come in while the handler is busy.
        service.get().resetIntervalMs = -1;
        IMmsStats stats = bind(service);
        CountDownLatch busy = new CountDownLatch(1);
        service.get().handler.post(() -> {
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        stats.noteSend("com.example.maps", 100);
        stats.noteSend("com.example.music", 7);
        busy.countDown();
        drain(service.get());
        String last = read(StatsService.lastFileName);
        assertTrue(last, last.contains("\ncom.example.maps,100,0\n"));
        assertTrue(last, last.contains("\ncom.example.music,7,0\n"));
        stop(service);
    }

    @Test
    public void bindingWithAnotherActionGetsNoBinder() throws Exception {
        ServiceController<StatsService> service = Robolectric.buildService(StatsService.class).create();
        assertNull(service.get().onBind(new Intent("com.torsazo.android.log.BIND")));
        stop(service);
    }
}
